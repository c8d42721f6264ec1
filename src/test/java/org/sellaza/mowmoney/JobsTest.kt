package org.sellaza.mowmoney

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.sellaza.mowmoney.phone.Phone

/** One test a job of JOBS.md, each through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    @Test
    fun startShowsTheSignInFormWithoutASavedToken() {
        val screen = Phone().screen()
        assertTrue(screen.containsAll(listOf("Name", "Password", "[Sign in] (disabled)", "[Create account] (disabled)")))
    }
}
