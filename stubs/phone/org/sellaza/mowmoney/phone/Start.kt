// Stand-in for the phone, continued: the start command. Runs MainActivity under Robolectric and does
// what its arguments say, one step each: NAME=TEXT types, `wait N` lets N seconds pass, a label taps.
package org.sellaza.mowmoney.phone

import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val phone = Phone()
        show(phone, "start")
        for (step in System.getProperty("start.steps", "").split('\u0000').filter { it.isNotEmpty() }) {
            try {
                when {
                    step.startsWith("wait ") -> phone.wait(step.removePrefix("wait ").trim().toLong())
                    "=" in step -> phone.type(step.substringBefore("="), step.substringAfter("="))
                    else -> phone.tap(step)
                }
            } catch (e: IllegalStateException) {
                println("refused: ${e.message}")
            }
            show(phone, step)
        }
    }

    private fun show(phone: Phone, step: String) {
        println("> $step")
        phone.screen().forEach { println("  $it") }
        phone.spoken().forEach { println("  spoke: $it") }
    }
}

fun main(args: Array<String>) {
    System.setProperty("start.steps", args.joinToString("\u0000"))
    val result = JUnitCore.runClasses(Start::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
