/*
 * Loads the lifetimeEarned leaderboard in the given scope, formats at most ten rows as rank, name,
 * display amount and location lines, stores them in the shared text and announces success; any
 * exception is spoken instead and leaves the text unchanged.
 */
package org.sellaza.mowmoney

import android.view.View
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Button action: loads the top ten lifetime earners into the leaderboard text.
class LoadLeaderboardAction(
    private val scope: CoroutineScope,
    private val api: Api,
    private val leaderboardText: MutableState<String>,
    private val view: View,
) : () -> Unit {
    override fun invoke() {
        launchLeaderboard()
    }

    private fun launchLeaderboard() = scope.launch {
        try {
            val resp = api.leaderboard("lifetimeEarned")
            val rows = resp.getJSONArray("rows")
            val sb = StringBuilder()
            for (i in 0 until minOf(rows.length(), 10)) {
                val row = rows.getJSONObject(i)
                sb.append("${row.getInt("rank")}. ${row.getString("name")} — ${row.getJSONObject("lifetimeEarned").getString("display")} lifetime, ${row.getString("location")}\n")
            }
            // An empty rows array leaves the builder blank, so the fallback message is shown.
            leaderboardText.value = sb.toString().ifBlank { "Leaderboard is empty so far." }
            view.announce("Leaderboard loaded.")
        } catch (e: Exception) {
            view.announce(e.message ?: "")
        }
    }
}
