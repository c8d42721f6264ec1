/*
 * Fetches the stats report in the given scope, shows its statsReport string and speaks it; a
 * failure speaks the exception's message instead.
 */
package org.sellaza.mowmoney

import android.view.View
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Button action: fetches the stats report, shows it and announces it.
class LoadStatsAction(
    private val scope: CoroutineScope,
    private val api: Api,
    private val statsText: MutableState<String>,
    private val view: View,
) : () -> Unit {
    override fun invoke() {
        launchStats()
    }

    private fun launchStats() = scope.launch {
        try {
            val resp = api.stats()
            // getString throws when the key is missing, so the shown text changes only once a
            // report exists.
            val report = resp.getString("statsReport")
            statsText.value = report
            view.announce(report)
        } catch (e: Exception) {
            view.announce(e.message ?: "")
        }
    }
}
