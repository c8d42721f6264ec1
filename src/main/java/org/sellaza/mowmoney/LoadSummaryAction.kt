/*
 * Fetches the summary in the given scope and speaks its summary string without storing it; a
 * failed request or missing summary key speaks the exception's message instead.
 */
package org.sellaza.mowmoney

import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Button action: fetches the summary and announces it.
class LoadSummaryAction(
    private val scope: CoroutineScope,
    private val api: Api,
    private val view: View,
) : () -> Unit {
    override fun invoke() {
        launchSummary()
    }

    private fun launchSummary() = scope.launch {
        try {
            val resp = api.summary()
            val summary = resp.getString("summary")
            view.announce(summary)
        } catch (e: Exception) {
            view.announce(e.message ?: "")
        }
    }
}
