/*
 * Drives InCallActivity under Robolectric with a ringing call placed in CallRegistry. It checks
 * that each button sends one request, recorded in order in `requests`, and that the screen then
 * finishes. It also checks that the screen closes at once when no call is registered.
 */
package com.mp.nexusautodialer.ui

import android.telecom.Call
import com.mp.nexusautodialer.telecom.CallRegistry
import com.mp.nexusautodialer.telecom.telecomCall
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InCallActivityTest {
    /** What the screen asked of the telecom system, in order. */
    private val requests = mutableListOf<String>()

    /** A ringing call from number, whose requests go to [requests]. */
    private fun ringingCall(number: String) =
        telecomCall(number, Call.STATE_RINGING, Call.Details.DIRECTION_INCOMING, requests)

    /**
     * CallRegistry.calls is process-wide, so it is cleared after each test to keep a call from
     * reaching the next test's screen.
     */
    @After fun tearDown() = CallRegistry.calls.clear()

    @Test
    fun ringingCallIsAnsweredOrRejectedFromItsButtons() {
        CallRegistry.calls.add(ringingCall("+393331112223"))
        val first = Robolectric.buildActivity(InCallActivity::class.java).setup().get()
        first.shown("+393331112223")
        first.tap("Rispondi")
        assertEquals(listOf("answerCall"), requests)
        assertTrue(first.isFinishing)

        // No call is added here: the second screen is built over the registry as the first screen
        // left it.
        val second = Robolectric.buildActivity(InCallActivity::class.java).setup().get()
        second.tap("Rifiuta")
        // The list is never cleared between the two screens, so both requests appear in the order
        // they were tapped.
        assertEquals(listOf("answerCall", "rejectCall"), requests)
        assertTrue(second.isFinishing)
    }

    @Test
    fun noCallClosesTheScreen() {
        // tearDown leaves the registry empty, so the screen finishes during setup.
        assertTrue(Robolectric.buildActivity(InCallActivity::class.java).setup().get().isFinishing)
    }
}
