package org.sellaza.mowmoney

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Button action: drops the token both in the api and in storage and clears the game state.
class LogOutAction(
    private val api: Api,
    private val write: (String, String?) -> Unit,
    private val gameState: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() = logOut()

    private fun logOut() {
        // Clears the token in memory, then in storage, so neither path keeps the session alive.
        api.token = null
        write("token", null)
        // A null state marks the user as logged out.
        gameState.value = null
    }
}
