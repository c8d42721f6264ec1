// Stand-in for androidx.compose.ui.platform (not served): LocalView, and the applier that turns the
// nodes the stand-in emits into android.view Views.
package androidx.compose.ui.platform

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeNode
import androidx.compose.runtime.Updater
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier

val LocalView = staticCompositionLocalOf<View> { error("LocalView is not provided") }

internal class ViewApplier(root: ViewGroup) : AbstractApplier<View>(root) {
    private val group get() = current as ViewGroup

    override fun insertTopDown(index: Int, instance: View) = group.addView(instance, index)

    override fun insertBottomUp(index: Int, instance: View) {}

    override fun remove(index: Int, count: Int) = group.removeViews(index, count)

    override fun move(from: Int, to: Int, count: Int) {
        val moved = (from until from + count).map { group.getChildAt(it) }
        group.removeViews(from, count)
        val at = if (from > to) to else to - count
        moved.forEachIndexed { i, view -> group.addView(view, at + i) }
    }

    override fun onClear() = (root as ViewGroup).removeAllViews()
}

/** Emits one View made by [factory], with [modifier] applied to it and [content] as its children. */
@Composable
internal fun <T : View> ViewNode(
    factory: (Context) -> T,
    modifier: Modifier,
    update: Updater<T>.() -> Unit = {},
    content: @Composable () -> Unit = {},
) {
    val context = LocalView.current.context
    ComposeNode<T, ViewApplier>(
        factory = { factory(context) },
        update = {
            set(modifier) {
                setPadding(0, 0, 0, 0)
                it.applyTo(this)
            }
            update()
        },
        content = content,
    )
}

/** The View's LinearLayout parameters, created when it has none yet. */
internal fun View.linearParams(): LinearLayout.LayoutParams =
    (layoutParams as? LinearLayout.LayoutParams
        ?: LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        .also { layoutParams = it }
