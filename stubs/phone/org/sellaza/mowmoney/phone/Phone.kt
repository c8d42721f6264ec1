// Stand-in for the phone: launches MainActivity under Robolectric against the stand-in game server,
// then taps, types and lets time pass, and reads back the screen and what the app spoke to TalkBack.
package org.sellaza.mowmoney.phone

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.sellaza.mowmoney.MainActivity
import org.sellaza.mowmoney.server.GameServer

class Phone(val server: GameServer = GameServer { SystemClock.uptimeMillis() }.start()) {
    private val app = RuntimeEnvironment.getApplication()
    private val accessibility = shadowOf(app.getSystemService(AccessibilityManager::class.java))
    private var heard = 0
    lateinit var activity: MainActivity

    init {
        accessibility.setEnabled(true)
        app.getSharedPreferences("mowmoney", Context.MODE_PRIVATE).edit().putString("api", server.base).commit()
        launch()
    }

    /** Starts MainActivity anew, as after the app was closed. */
    fun launch() = apply {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
    }

    /** Types text into the field labelled [label]. */
    fun type(label: String, text: String) = apply {
        views().filterIsInstance<EditText>().first { ((it.parent as ViewGroup).getChildAt(0) as TextView).text == label }.setText(text)
        settle()
    }

    /** Taps the first enabled button whose text or content description starts with [label]. */
    fun tap(label: String) = apply {
        val matches = buttons().filter { words(it).startsWith(label) || it.contentDescription?.startsWith(label) == true }
        val button = matches.firstOrNull { it.isEnabled } ?: error(if (matches.isEmpty()) "no button $label" else "$label is disabled")
        button.performClick()
        settle()
    }

    fun wait(seconds: Long) = apply {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        settle()
    }

    /** The texts on screen in order: buttons in brackets, disabled ones marked, fields in braces. */
    fun screen(): List<String> = views().mapNotNull { v ->
        when {
            v is ViewGroup && v.hasOnClickListeners() -> "[${words(v)}]" + if (v.isEnabled) "" else " (disabled)"
            v is EditText -> "{${if (v.transformationMethod is PasswordTransformationMethod) "•".repeat(v.length()) else v.text}}"
            v is TextView && !(v.parent as View).hasOnClickListeners() -> v.text.toString()
            else -> null
        }
    }

    /** What the app has spoken since the last call. */
    fun spoken(): List<String> = accessibility.sentAccessibilityEvents
        .filter { it.eventType == AccessibilityEvent.TYPE_ANNOUNCEMENT }.map { it.text.joinToString() }
        .drop(heard).also { heard += it.size }

    private fun views(v: View = activity.findViewById<View>(android.R.id.content)!!): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun buttons() = views().filter { it is ViewGroup && it.hasOnClickListeners() }

    private fun words(button: View) = views(button).filterIsInstance<TextView>().joinToString(" ") { it.text }

    /** Runs the main thread until no call to the server is under way and nothing is left to do. */
    private fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        val until = System.currentTimeMillis() + 10_000
        var quiet = 0
        while (quiet < 5 && System.currentTimeMillis() < until) {
            looper.idle()
            val calling = Thread.getAllStackTraces().values.any { trace -> trace.any { it.className.startsWith("org.sellaza.mowmoney.Api") } }
            quiet = if (calling || !looper.isIdle) 0 else quiet + 1
            Thread.sleep(10)
        }
    }
}
