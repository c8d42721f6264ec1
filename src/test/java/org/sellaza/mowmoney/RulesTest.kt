/*
 * Checks the edges the screen's actions rest on: where error messages come from, the form's length
 * limits, the ten-row leaderboard, locked but maxed skills, cancelling a prestige, and polling
 * after sign-out. Some steps bypass the screen through Api or a bare HttpServer, and some read
 * GameServer.requests.
 */
package org.sellaza.mowmoney

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.sellaza.mowmoney.phone.Phone

/** The rules and error paths that the screen's actions rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Gives the ApiException that the call threw; a call that succeeds gives null, which fails the
     * cast.
     */
    private fun failure(call: suspend () -> Any) = runCatching { runBlocking { call() } }.exceptionOrNull() as ApiException

    @Test
    fun apiErrorIsTheServersTextOrTheStatus() {
        val phone = Phone()
        assertEquals("Sign in first.", failure { Api(phone.server.base).state() }.message)
        val bare = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A 503 whose body has no error field makes Api fall back to the status text.
        bare.createContext("/") { it.sendResponseHeaders(503, 2); it.responseBody.use { body -> body.write("{}".toByteArray()) } }
        bare.start()
        assertEquals("Request failed (503)", failure { Api("http://127.0.0.1:${bare.address.port}").state() }.message)
        bare.stop(0)
    }

    @Test
    fun signInFormNeedsANameOfTwoAndAPasswordOfEight() {
        // " a " counts as one character, so a valid password alone does not enable either button.
        val phone = Phone().type("Name", " a ").type("Password", "longpass")
        phone.has("[Sign in] (disabled)", "[Create account] (disabled)")
        phone.type("Name", "ab").type("Password", "longpas").has("[Sign in] (disabled)", "[Create account] (disabled)")
        phone.type("Password", "longpass").has("[Sign in]", "[Create account]")
    }

    @Test
    fun leaderboardShowsAtMostTenRowsOrItsEmptyText() {
        val phone = Phone().signUp().tap("Refresh leaderboard")
        phone.has("Leaderboard is empty so far.")
        // Eleven other players earn $1.00 each. Ann has earned nothing and is left out, so the
        // server returns eleven rows and the screen shows ten.
        runBlocking { repeat(11) { Api(phone.server.base).apply { token = register("p$it", "longpass1").getString("token") }.mow(1) } }
        val rows = phone.tap("Refresh leaderboard").screen().single { it.startsWith("1. ") }.lines().filter { it.isNotEmpty() }
        assertEquals(10, rows.size)
    }

    @Test
    fun maxedSkillReadsMaxedEvenWhenLockedAndStaysDisabled() {
        // A city move gives 3 points, and Charm takes one. At yield 2, ten mows make $20.00 for a
        // second move, which brings the points back to 3. The country move then resets reputation
        // to 0, which relocks Charm at level 1 and adds a fourth point.
        val phone = Phone().signUp().mow(10).tap("Move cities").tap("Go").tap("Charm level 1")
        phone.mow(10).tap("Move cities").tap("Go").tap("Expand internationally").tap("Go")
        phone.has("Skill tree (4 points)", "[Charm: maxed (level 1)] (disabled)")
    }

    @Test
    fun stayClosesThePrestigeDialogAndChangesNothing() {
        val phone = Phone().signUp().mow(10).tap("Move cities").tap("Stay")
        phone.has("Location: Maple Falls, Freedonia, Earth")
        assertFalse("Move cities? Everything in this layer resets." in phone.screen())
        assertFalse("POST /v1/actions/prestige" in phone.server.requests)
    }

    @Test
    fun refreshStopsAfterSignOut() {
        val phone = Phone().signUp().tap("Sign out")
        val polls = phone.server.requests.count { it == "GET /v1/state" }
        phone.wait(90)
        assertEquals(polls, phone.server.requests.count { it == "GET /v1/state" })
    }
}
