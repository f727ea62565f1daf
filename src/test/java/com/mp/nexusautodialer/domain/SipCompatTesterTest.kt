/*
 * Runs SipCompatTester against an in-memory SipClient whose calls answer at once and then send the
 * peer's preset DTMF digits, and which records each REFER destination. The report's registered,
 * answered, dtmfOk and referOk flags are checked, together with passed. Key 1 among the digits and
 * an accepted REFER are both needed to pass. A refused REFER fails the run only when REFER is
 * required.
 */
package com.mp.nexusautodialer.domain

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Test di compatibilità attraverso SipCompatTester, con un client SIP in memoria. */
class SipCompatTesterTest {
    /** Il chiamato risponde e preme [digits]; il REFER chiude la chiamata se [referOk]. */
    private class Peer(val digits: String, val referOk: Boolean) : SipClient {
        /**
         * Registration starts at NONE, and only register moves it to OK.
         */
        override val registration = MutableStateFlow(RegState.NONE)
        val referredTo = mutableListOf<String>()
        override fun register(account: SipAccount) { registration.value = RegState.OK }
        override fun unregister() {}
        override fun shutdown() {}
        override fun startCall(uri: String): SipSession {
            val ev = Channel<SipEvent>(Channel.UNLIMITED)
            // All events are queued before the session is returned, so Answered and then each
            // digit are already waiting when the tester reads.
            ev.trySend(SipEvent.Answered)
            digits.forEach { ev.trySend(SipEvent.Dtmf(it)) }
            return object : SipSession {
                override val events = ev
                override fun playFile(path: String) = true
                override fun stopPlayback() {}
                override fun hangup() {}
                /**
                 * An accepted REFER ends the call as a remote hangup. A refused one leaves the
                 * call up and returns false.
                 */
                override fun transfer(destinationUri: String): Boolean {
                    referredTo += destinationUri
                    if (referOk) ev.trySend(SipEvent.Ended(SipEndReason.REMOTE_HANGUP))
                    return referOk
                }
            }
        }
    }

    private val account = SipAccount(domain = "127.0.0.1", username = "u", password = "p",
        transport = SipTransport.UDP)

    private fun test(peer: Peer, refer: Boolean = true) = runBlocking {
        // The prompt provider returns null. The waits are 2 s for ringing and 0.5 s each for DTMF
        // and REFER, which keeps the failing runs short.
        SipCompatTester(peer, { null }, ringTimeoutMs = 2_000, dtmfWaitMs = 500, referWaitMs = 500)
            .run(account, "100", "200", refer)
    }

    @Test
    fun `registration, answer, key 1 and REFER make a passed report`() {
        // Digits "21" put key 2 before key 1, and key 1 is still found.
        val peer = Peer("21", referOk = true)
        val r = test(peer)
        assertEquals(listOf(true, true, true, true), listOf(r.registered, r.answered, r.dtmfOk, r.referOk))
        assertTrue(r.passed)
        assertEquals(listOf("sip:200@127.0.0.1"), peer.referredTo)
    }

    @Test
    fun `a missing key 1 or a refused REFER fails, unless REFER is not required`() {
        val noKey = test(Peer("2", referOk = true))
        assertFalse(noKey.dtmfOk)
        assertFalse(noKey.passed)
        val refused = test(Peer("1", referOk = false))
        assertTrue(refused.dtmfOk)
        assertFalse(refused.passed)
        // With refer false, the same refused REFER passes, and the report marks REFER as not
        // required.
        val bridged = test(Peer("1", referOk = false), refer = false)
        assertTrue(bridged.passed)
        assertFalse(bridged.referRequired)
    }
}
