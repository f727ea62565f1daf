/*
 * Drives OperatorConnector.connect with an in-memory SipClient whose startCall always returns the
 * same operator leg, which has already answered. The customer leg gets its events by hand. The
 * REFER path is checked when the customer's channel simply closes after transferTo with no Ended
 * event. connect must still return Connected with handedOff, and it must leave the 3001 operator
 * free again in the OperatorPool.
 */
package com.mp.nexusautodialer.domain

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** Operator handoff through OperatorConnector, with SIP legs in memory. */
class OperatorConnectorTest {
    /** A leg whose events are sent by hand; transferTo closes the customer's channel without an Ended. */
    private class Leg(vararg first: SipEvent) : SipSession {
        /**
         * UNLIMITED capacity lets the constructor queue the given events with trySend before
         * anyone reads them.
         */
        override val events = Channel<SipEvent>(Channel.UNLIMITED).apply { first.forEach { trySend(it) } }
        override fun playFile(path: String) = true
        override fun stopPlayback() {}
        override fun hangup() {}
        override fun transfer(destinationUri: String) = false
        /**
         * Closing the channel, rather than sending Ended, is the case under test. Returning true
         * reports the transfer as accepted.
         */
        override fun transferTo(other: SipSession): Boolean { events.close(); return true }
    }

    private val operatorLeg = Leg(SipEvent.Answered)
    private val client = object : SipClient {
        override val registration = MutableStateFlow(RegState.OK)
        override fun register(account: SipAccount) {}
        override fun unregister() {}
        override fun shutdown() {}
        override fun startCall(uri: String): SipSession = operatorLeg
    }

    @Test
    fun `a REFER handoff whose customer leg just closes still frees the operator`() = runBlocking {
        val pool = OperatorPool()
        val settings = HandoffSettings(mode = HandoffMode.REFER, referBusySec = 0)
        val result = OperatorConnector(client, pool, { null }, { settings }).connect(Leg(),
            IvrTarget('2', "Vendite", "3001", CallOutcome.IVR_OPERATOR),
            SipAccount(domain = "127.0.0.1", username = "u", password = "p"), PhaseSink { _, _ -> })
        assertEquals(HandoffResult.Connected("3001", handedOff = true), result)
        // A free count of one for 3001 after connect returns shows the operator used for the
        // handoff was released.
        assertEquals(1, pool.freeCount(listOf("3001")))
    }
}
