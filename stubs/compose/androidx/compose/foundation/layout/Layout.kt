// Stand-in for androidx.compose.foundation.layout (not served): Column and Row as LinearLayouts,
// the modifiers as their layout parameters and padding.
package androidx.compose.foundation.layout

import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ViewNode
import androidx.compose.ui.platform.linearParams
import androidx.compose.ui.then
import androidx.compose.ui.unit.Dp

object Arrangement {
    class HorizontalOrVertical internal constructor(internal val space: Dp)

    fun spacedBy(space: Dp) = HorizontalOrVertical(space)
}

class PaddingValues(internal val all: Dp)

interface RowScope {
    fun Modifier.weight(weight: Float): Modifier = then { it.linearParams().weight = weight }
}

internal object RowScopeInstance : RowScope

@Composable
internal fun Linear(
    orientation: Int,
    modifier: Modifier,
    arrangement: Arrangement.HorizontalOrVertical?,
    content: @Composable () -> Unit,
) = ViewNode({ LinearLayout(it).apply { this.orientation = orientation } }, modifier, {
    set(arrangement) { spacing ->
        if (spacing != null) {
            val px = spacing.space.toPx(this)
            dividerDrawable = GradientDrawable().apply { setSize(px, px) }
            showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        }
    }
}, content)

/**
 * Here verticalArrangement, like Row's horizontalArrangement, has no default, unlike Compose's
 * Arrangement.Top and Arrangement.Start, so every caller must pass one.
 */
@Composable
fun Column(
    modifier: Modifier = Modifier,
    verticalArrangement: Arrangement.HorizontalOrVertical,
    content: @Composable () -> Unit,
) = Linear(LinearLayout.VERTICAL, modifier, verticalArrangement, content)

@Composable
fun Row(
    modifier: Modifier = Modifier,
    horizontalArrangement: Arrangement.HorizontalOrVertical,
    content: @Composable RowScope.() -> Unit,
) = Linear(LinearLayout.HORIZONTAL, modifier, horizontalArrangement) { RowScopeInstance.content() }

fun Modifier.padding(all: Dp): Modifier = then {
    val px = all.toPx(it)
    it.setPadding(it.paddingLeft + px, it.paddingTop + px, it.paddingRight + px, it.paddingBottom + px)
}

fun Modifier.padding(paddingValues: PaddingValues): Modifier = padding(paddingValues.all)

fun Modifier.fillMaxWidth(): Modifier = then { it.linearParams().width = ViewGroup.LayoutParams.MATCH_PARENT }

fun Modifier.fillMaxSize(): Modifier = then {
    it.linearParams().apply { width = ViewGroup.LayoutParams.MATCH_PARENT; height = ViewGroup.LayoutParams.MATCH_PARENT }
}
