// Stand-in for androidx.compose.ui.Modifier (not served): a chain of settings applied to a View.
package androidx.compose.ui

import android.view.View

interface Modifier {
    fun applyTo(view: View) {}

    companion object : Modifier
}

private class Then(private val before: Modifier, private val step: (View) -> Unit) : Modifier {
    override fun applyTo(view: View) {
        before.applyTo(view)
        step(view)
    }
}

fun Modifier.then(step: (View) -> Unit): Modifier = Then(this, step)
