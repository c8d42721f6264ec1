/*
 * Plays each player action through MainActivity on a Robolectric Phone and checks what is on
 * screen, what was announced to accessibility, and what is saved in the mowmoney preferences. The
 * extension helpers above the class chain on Phone, so each test reads as a run of steps. The
 * expected amounts follow from GameServer's rules: a push mower earns $1.00 a lawn, each mow adds
 * 10 heat up to 100, and money shows two decimals.
 */
package org.sellaza.mowmoney

import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.sellaza.mowmoney.phone.Phone

/**
 * Calling spoken() here consumes the welcome summary, because spoken() returns only the
 * announcements not read before.
 */
fun Phone.signUp(name: String = "ann") = type("Name", name).type("Password", "longpass1").tap("Create account").also { spoken() }

fun Phone.mow(times: Int) = apply { repeat(times) { tap("Mow a lawn") } }

fun Phone.saved(key: String) = activity.getSharedPreferences("mowmoney", Context.MODE_PRIVATE).getString(key, null)

fun Phone.has(vararg lines: String) = screen().let { assertTrue(it.toString(), it.containsAll(lines.toList())) }

/** One test for each thing a player does, each through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    @Test
    fun start() {
        val phone = Phone()
        phone.has("Name", "Password", "[Sign in] (disabled)", "[Create account] (disabled)")
        // launch() restarts the activity, so reaching Status shows that the saved token signs the
        // player back in.
        phone.signUp().launch().has("Status")
        assertFalse("Name" in phone.screen())
    }

    @Test
    fun createAccount() {
        // The expected name 'ann' shows that the surrounding spaces are dropped before the name is
        // sent.
        val phone = Phone().type("Name", " ann ").type("Password", "longpass1").tap("Create account")
        assertEquals(listOf("ann has $0.00 in Maple Falls, earning $0.00 a second."), phone.spoken())
        assertEquals("ann", phone.saved("name"))
        assertTrue(phone.saved("token") != null)
        phone.tap("Sign out").type("Name", "ann").type("Password", "longpass1").tap("Create account")
        assertEquals(listOf("The name ann is taken."), phone.spoken())
    }

    @Test
    fun signIn() {
        val phone = Phone()
        runBlocking { Api(phone.server.base).register("bob", "longpass1") }
        phone.type("Name", "bob").type("Password", "longpass9").tap("Sign in")
        assertEquals(listOf("Wrong name or password."), phone.spoken())
        phone.has("Name", "[Sign in]")
        phone.type("Password", "longpass1").tap("Sign in")
        assertEquals(listOf("bob has $0.00 in Maple Falls, earning $0.00 a second."), phone.spoken())
        phone.has("Status")
    }

    @Test
    fun keepFresh() {
        // Three mows give $3.00, and the first kid costs $3.00, which leaves $0.00 at $0.50 a
        // second. GameServer's clock is SystemClock.uptimeMillis, which wait(30) advances, so a
        // state fetch during the wait credits 0.5 × 30 = $15.00 and announces nothing.
        val phone = Phone().signUp().mow(3).tap("Hire Neighbour kid").also { it.spoken() }
        phone.wait(30).has("Cash: $15.00. Income: $0.50 per second.")
        assertEquals(listOf<String>(), phone.spoken())
    }

    @Test
    fun status() {
        Phone().signUp().has(
            "Location: Maple Falls, Freedonia, Earth",
            "Cash: $0.00. Income: $0.00 per second.",
            "Reputation 0, influence 0, terraform tokens 0.",
            "Skill points: 2. Heat: 0 out of 100.",
        )
    }

    @Test
    fun mowALawn() {
        val phone = Phone().signUp().mow(1)
        phone.has("Cash: $1.00. Income: $0.00 per second.", "Skill points: 2. Heat: 10 out of 100.")
        assertEquals(listOf("Mowed 1 lawn for $1.00."), phone.spoken())
        phone.mow(9)
        // The tenth mow takes heat from 90 to 100, so the mow message and the heat event arrive in
        // one announcement.
        assertEquals("Mowed 1 lawn for $1.00. Heat is at 100: the neighbours called the city. Buy permits.", phone.spoken().last())
    }

    @Test
    fun offlineSummary() {
        val phone = Phone().signUp().mow(2).also { it.spoken() }.tap("Offline summary")
        assertEquals(listOf("You earned $2.00 since you last asked."), phone.spoken())
    }

    @Test
    fun permits() {
        val phone = Phone().signUp().mow(3).also { it.spoken() }.tap("Permits")
        phone.has("Cash: $1.00. Income: $0.00 per second.", "Skill points: 2. Heat: 0 out of 100.")
        assertEquals(listOf("Permits bought for $2.00. Heat cleared."), phone.spoken())
    }

    @Test
    fun catchUpNow() {
        val phone = Phone().signUp()
        // A second Api shares the phone's token and mows four times; the screen does not show this
        // until Catch up now is tapped.
        runBlocking { Api(phone.server.base).apply { token = phone.saved("token") }.mow(4) }
        phone.tap("Catch up now").has("Cash: $4.00. Income: $0.00 per second.")
        assertEquals(listOf("Synced."), phone.spoken())
    }

    @Test
    fun hireACrew() {
        val phone = Phone().signUp().mow(20).tap("Hire Neighbour kid")
        phone.has("[Hire Neighbour kid x1 for $4.50]")
        // Max keeps hiring while cash covers the next price. Before it, 20 − 3 = 17. Then 17 −
        // 4.50 = 12.50, and 12.50 − 6.75 = 5.75. The next kid costs 10.125, shown as $10.13, which
        // is out of reach. Three kids earn $1.50.
        phone.tap("Max").has("[Hire Neighbour kid x3 for $10.13] (disabled)", "Cash: $5.75. Income: $1.50 per second.")
        assertEquals("Hired 2 Neighbour kid.", phone.spoken().last())
    }

    @Test
    fun buyEquipment() {
        val phone = Phone().signUp().mow(5).tap("Buy upgrade: Riding mower")
        // The $5.00 riding mower leaves $0.00 and yields $2.00 a lawn, so eight more mows make the
        // $16.00 needed for the robot.
        phone.has("Current mower: Riding mower.", "[Buy upgrade: Robot mower for $15.00] (disabled)")
        phone.mow(8).tap("Buy upgrade: Robot mower").has("Current mower: Robot mower.", "You own the best mower in the galaxy.")
    }

    @Test
    fun upgrades() {
        // Six mows give $6.00. Tier 1 costs 2 × 2⁰ = $2.00, tier 2 costs 2 × 2¹ = $4.00, and
        // blades stop at tier 2.
        val phone = Phone().signUp().mow(6).tap("Upgrade Sharp blades to tier 1 for $2.00")
        phone.tap("Upgrade Sharp blades to tier 2 for $4.00").has("[Sharp blades: max (tier 2)] (disabled)")
    }

    @Test
    fun skillTree() {
        val phone = Phone().signUp()
        phone.has("[Charm: locked] (disabled)")
        // Hustle spends one of the two starting points and doubles the yield to (1 + 1) × $1.00 =
        // $2.00.
        phone.tap("Hustle level 1 for 1 points").has("Skill tree (1 points)", "[Hustle: maxed (level 1)] (disabled)", "[Mow a lawn (earn $2.00)]")
    }

    @Test
    fun prestige() {
        // Ten mows reach the $10.00 that a city move needs; this tap only opens the confirmation.
        val phone = Phone().signUp().mow(10).also { it.spoken() }.tap("Move cities for $10.00")
        phone.has("Move cities? Everything in this layer resets.")
        phone.tap("Go").has("Location: Riverton, Freedonia, Earth", "Reputation 1, influence 0, terraform tokens 0.")
        assertEquals(listOf("Welcome to Riverton, Freedonia, Earth."), phone.spoken())
        assertFalse("Move cities? Everything in this layer resets." in phone.screen())
    }

    @Test
    fun stats() {
        val phone = Phone().signUp().mow(2).also { it.spoken() }.tap("Refresh stats")
        phone.has("Lawns mowed: 2. Lifetime earned: $2.00.")
        assertEquals(listOf("Lawns mowed: 2. Lifetime earned: $2.00."), phone.spoken())
    }

    @Test
    fun leaderboard() {
        val phone = Phone().signUp().mow(2).tap("Refresh leaderboard")
        // All rows form one text, each row ending in a newline, so the expected line keeps that
        // newline.
        phone.has("1. ann — $2.00 lifetime, Maple Falls, Freedonia, Earth\n")
    }

    @Test
    fun signOut() {
        val phone = Phone().signUp().tap("Sign out")
        phone.has("Name", "Password", "[Sign in] (disabled)")
        assertFalse("Status" in phone.screen())
        assertNull(phone.saved("token"))
        assertEquals("ann", phone.saved("name"))
    }

    @Test
    fun errorsAreSpoken() {
        val phone = Phone().signUp().tap("Permits")
        // A new player's $0.00 is below the $2.00 permit price, so the server's 409 text is
        // spoken.
        assertEquals(listOf("Not enough cash."), phone.spoken())
    }
}
