package org.sellaza.mowmoney

import android.view.View
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Button action: reloads the game state and announces the sync.
class SyncAction(
    private val api: Api,
    private val scope: CoroutineScope,
    private val gameState: MutableState<JSONObject?>,
    private val view: View,
) : () -> Unit {
    override fun invoke() = launchSync()

    private fun launchSync() {
        // Alerts are off so a plain sync stays quiet about game alerts.
        // Spoken once the state has arrived; a failed request speaks its error instead.
        runGame(scope, gameState, view, alerts = false) { api.state().also { view.announce("Synced.") } }
    }
}
