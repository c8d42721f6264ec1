// Stand-in for androidx.compose.ui.unit (not served).
package androidx.compose.ui.unit

import android.view.View

@JvmInline
value class Dp(val value: Float) {
    /**
     * Truncates to whole pixels, while Compose's Density.toPx gives a Float.
     */
    fun toPx(view: View): Int = (value * view.resources.displayMetrics.density).toInt()
}

val Int.dp: Dp get() = Dp(toFloat())
