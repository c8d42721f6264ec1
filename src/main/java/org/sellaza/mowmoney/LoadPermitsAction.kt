/*
 * Hands api.permits() to runGame with the scope, game state and view, leaving the launch, the
 * state update and any error handling to runGame.
 */
package org.sellaza.mowmoney

import android.view.View
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Button action: loads the permits through the shared game-state runner.
class LoadPermitsAction(
    private val api: Api,
    private val scope: CoroutineScope,
    private val gameState: MutableState<JSONObject?>,
    private val view: View,
) : () -> Unit {
    override fun invoke() {
        launchPermits()
    }

    private fun launchPermits() = runGame(scope, gameState, view) {
        api.permits()
    }
}
