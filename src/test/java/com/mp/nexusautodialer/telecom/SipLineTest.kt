/*
 * Exercises the app's LinphoneSipClient and domain classes over UDP against a local SipPeerStandIn
 * holding account 1001. The tests cover registration through SipRegistrar and the SipCompatTester
 * report. They also cover an outbound SipCallPlacer call whose menu key hands the customer to an
 * operator through OperatorConnector, cancelling while the operator rings, busy, declined and
 * unanswered outcomes, and InboundHandler serving incoming calls. The peer's keys, keyMode and
 * acceptRefer settings steer its side of each call, and await checks what it received. Each test
 * ends by shutting the client down and closing the peer.
 */
package com.mp.nexusautodialer.telecom

import com.mp.nexusautodialer.domain.CallOutcome
import com.mp.nexusautodialer.domain.CallResult
import com.mp.nexusautodialer.domain.Contact
import com.mp.nexusautodialer.domain.DialerConfig
import com.mp.nexusautodialer.domain.HandoffMode
import com.mp.nexusautodialer.domain.HandoffSettings
import com.mp.nexusautodialer.domain.InboundHandler
import com.mp.nexusautodialer.domain.IvrConfig
import com.mp.nexusautodialer.domain.IvrTarget
import com.mp.nexusautodialer.domain.OperatorConnector
import com.mp.nexusautodialer.domain.OperatorPool
import com.mp.nexusautodialer.domain.Pcm
import com.mp.nexusautodialer.domain.SipAccount
import com.mp.nexusautodialer.domain.SipCallPlacer
import com.mp.nexusautodialer.domain.SipCompatTester
import com.mp.nexusautodialer.domain.SipRegistrar
import com.mp.nexusautodialer.domain.SipTransport
import com.mp.nexusautodialer.stubs.sip.SipPeerStandIn
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** SIP lines against the SIP peer stand-in on 127.0.0.1, through the app's client and domain classes. */
@RunWith(RobolectricTestRunner::class)
class SipLineTest {
    private val peer = SipPeerStandIn(mapOf("1001" to "pw")).start()
    private val account = SipAccount(domain = "127.0.0.1:${peer.port}", username = "1001", password = "pw",
        transport = SipTransport.UDP)
    /**
     * One client serves all the calls in a test, and stop shuts it down.
     */
    private val client = LinphoneSipClient(RuntimeEnvironment.getApplication())
    /** A 0.3 s prompt for every slot. */
    private val prompt = File.createTempFile("prompt", ".wav").apply {
        writeBytes(Pcm.toWavBytes(ShortArray(4_800)))
        deleteOnExit()
    }.path
    /**
     * Menu key '2' names destination 3001, with the IVR_OPERATOR outcome.
     */
    private val operator = IvrTarget('2', "Vendite", "3001", CallOutcome.IVR_OPERATOR)

    @After fun stop() { client.shutdown(); peer.close() }

    /**
     * Registers with a 5 s limit, and fails the test unless the report is ok.
     */
    private suspend fun register() = assertTrue(SipRegistrar.registerWithFallback(client, account, 5_000).ok)

    @Test
    fun `a line registers through the digest challenge and a wrong password is refused`() = runBlocking {
        // This test registers a line taken from SipRuntime instead of client. A wrong password
        // must be refused before the right one succeeds on that same line.
        val line = SipRuntime[RuntimeEnvironment.getApplication(), "sip-line-test"]
        val refused = SipRegistrar.registerWithFallback(line, account.copy(password = "wrong"), 5_000)
        assertFalse(refused.ok)
        val report = SipRegistrar.registerWithFallback(line, account, 5_000)
        assertTrue(report.message, report.ok)
        // The account asks for UDP, and the fallback reports UDP as the transport used.
        assertEquals(SipTransport.UDP, report.transportUsed)
        assertNotNull(peer.await("REGISTER 1001"))
        line.unregister()
    }

    @Test
    fun `the compatibility test passes registration, answer, RFC 2833 key 1 and REFER`() = runBlocking {
        peer.keyMode = SipPeerStandIn.KeyMode.RFC2833
        // Each wait is 5 s. "2000" is the number called and "2001" the REFER target, which the
        // peer sees as REFER sip:2001@.
        val report = SipCompatTester(client, { prompt }, 5_000, 5_000, 5_000).run(account, "2000", "2001")
        assertTrue(report.message, report.passed)
        assertTrue(report.referOk)
        assertNotNull(peer.await("REFER sip:2001@"))
    }

    @Test
    fun `a SIP call plays the menu, takes key 2 and hands the customer to the operator`() = runBlocking {
        register()
        // The peer answers the menu with key 2, which picks the operator target.
        peer.keys = "2"
        val connector = OperatorConnector(client, OperatorPool(), { prompt },
            { HandoffSettings(mode = HandoffMode.REFER, operatorRingSec = 5, queueWaitSec = 5) })
        val placer = SipCallPlacer(client, { account }, { IvrConfig(listOf(operator), menuTimeoutSec = 5) }, { prompt },
            connector = connector)
        val result = placer.place(Contact("2000"), DialerConfig(ringTimeoutSec = 10))
        assertEquals(result.note, CallOutcome.IVR_OPERATOR, result.outcome)
        // Attended handoff: REFER with Replaces naming the operator's call, which the peer then ends.
        assertNotNull(peer.await("REFER sip:3001@127.0.0.1:${peer.port} replaces"))
        assertNotNull(peer.await("REPLACED 3001"))
    }

    @Test
    fun `stopping while the operator rings hangs the operator up`() = runBlocking {
        register()
        peer.keys = "2"
        // Destination 180 with operatorRingSec 30 keeps the operator's call ringing until the
        // placer is cancelled.
        val connector = OperatorConnector(client, OperatorPool(), { prompt }, { HandoffSettings(operatorRingSec = 30) })
        val placer = SipCallPlacer(client, { account }, { IvrConfig(listOf(operator.copy(destination = "180")), menuTimeoutSec = 5) },
            { prompt }, connector = connector)
        // place runs on Dispatchers.Default, so this coroutine stays free to wait for the peer and
        // cancel it. The cancel must turn into a CANCEL for the operator's INVITE.
        val dialing = launch(Dispatchers.Default) { placer.place(Contact("2000"), DialerConfig(ringTimeoutSec = 10)) }
        assertNotNull(peer.await("INVITE 180"))
        dialing.cancel()
        assertNotNull(peer.await("CANCEL 180"))
    }

    @Test
    fun `busy, declined and unanswered SIP calls give their outcomes`() = runBlocking {
        register()
        val placer = SipCallPlacer(client, { account }, { IvrConfig(listOf(operator)) }, { prompt })
        // The calls run one after another with a 1 s ring timeout: 486 gives BUSY, 603 gives
        // REJECTED and 180 gives NO_ANSWER. The ringing 180 call is then cancelled.
        val outcomes = listOf("486", "603", "180").map { placer.place(Contact(it), DialerConfig(ringTimeoutSec = 1)).outcome }
        assertEquals(listOf(CallOutcome.BUSY, CallOutcome.REJECTED, CallOutcome.NO_ANSWER), outcomes)
        assertNotNull(peer.await("CANCEL 180"))
    }

    @Test
    fun `an incoming call is answered, runs the IVR and a refused REFER fails the transfer`() = runBlocking {
        register()
        val results = Channel<CallResult>(Channel.UNLIMITED)
        // onResult puts each CallResult on an unlimited channel, so the test receives them in
        // order.
        val handler = InboundHandler(client, { account }, { IvrConfig(listOf(operator), menuTimeoutSec = 5) }, { prompt },
            onResult = { _, r -> results.trySend(r) })
        peer.keys = "2"
        // serve keeps running until cancelled, so it is launched on Default and cancelled in
        // finally.
        val serving = launch(Dispatchers.Default) { handler.serve() }
        try {
            assertTrue(peer.call("1001"))
            assertEquals(CallOutcome.IVR_OPERATOR, withTimeout(15_000) { results.receive() }.outcome)
            assertNotNull(peer.await("REFER sip:3001@"))
            // With acceptRefer false, the peer refuses the next REFER, and that second call ends
            // as TRANSFER_FALLITO.
            peer.acceptRefer = false
            assertTrue(peer.call("1001"))
            assertEquals(CallOutcome.TRANSFER_FALLITO, withTimeout(15_000) { results.receive() }.outcome)
        } finally {
            serving.cancel()
        }
    }
}
