// Stand-in for androidx.compose.ui.semantics (not served): semantics set straight on the View.
package androidx.compose.ui.semantics

import android.view.View
import androidx.compose.ui.Modifier
import androidx.compose.ui.then

class SemanticsPropertyReceiver internal constructor(internal val view: View)

/**
 * Reading gives the View's description or an empty string, while Compose's getter throws.
 */
var SemanticsPropertyReceiver.contentDescription: String
    get() = view.contentDescription?.toString() ?: ""
    set(value) {
        view.contentDescription = value
    }

fun SemanticsPropertyReceiver.heading() {
    view.isAccessibilityHeading = true
}

fun Modifier.semantics(properties: SemanticsPropertyReceiver.() -> Unit): Modifier =
    then { SemanticsPropertyReceiver(it).properties() }
