/*
 * Runs CampaignService and VirtualLineService under Robolectric on the first SIP line, registered
 * as 1001 against a local SipPeerStandIn. The init block stores the account and marks it verified.
 * It also sets operator target 3001 with REFER handoff, enables the line for outgoing and incoming
 * use, and assigns a silent clip as the menu prompt. campaign writes the dialer config and the
 * contact list before a service is built. The tests then poll the services' state flows and the
 * outcome CSV, and check what the peer received.
 */
package com.mp.nexusautodialer.service

import android.content.Intent
import com.mp.nexusautodialer.data.AudioLibrary
import com.mp.nexusautodialer.data.ContactStore
import com.mp.nexusautodialer.data.LineStore
import com.mp.nexusautodialer.data.OutcomeLog
import com.mp.nexusautodialer.data.SettingsStore
import com.mp.nexusautodialer.data.SipSettingsStore
import com.mp.nexusautodialer.domain.AllowedWindow
import com.mp.nexusautodialer.domain.Contact
import com.mp.nexusautodialer.domain.DialMode
import com.mp.nexusautodialer.domain.DialerConfig
import com.mp.nexusautodialer.domain.HandoffMode
import com.mp.nexusautodialer.domain.LineUse
import com.mp.nexusautodialer.domain.Lines
import com.mp.nexusautodialer.domain.Pcm
import com.mp.nexusautodialer.domain.PromptKind
import com.mp.nexusautodialer.domain.SipAccount
import com.mp.nexusautodialer.domain.SipTransport
import com.mp.nexusautodialer.stubs.keystore.AndroidKeyStoreStandIn
import com.mp.nexusautodialer.stubs.sip.SipPeerStandIn
import java.time.DayOfWeek
import java.time.LocalTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** CampaignService and VirtualLineService on one SIP line against the SIP peer on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class LineServicesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val peer = SipPeerStandIn(mapOf("1001" to "pw")).start()
    /**
     * Every store in init is keyed by this line id.
     */
    private val line = Lines.sip.first().id
    private val log = OutcomeLog(app)

    init {
        AndroidKeyStoreStandIn.install()
        val store = SipSettingsStore(app, line)
        store.saveAccount(SipAccount(domain = "127.0.0.1:${peer.port}", username = "1001", password = "pw",
            transport = SipTransport.UDP))
        store.saveTargets("3001", "")
        store.saveHandoffMode(HandoffMode.REFER)
        // The account just loaded back is saved as verified, so the stored and verified accounts
        // are the same.
        store.saveVerified(store.loadAccount())
        LineStore(app).save(line, LineUse(outgoing = true, incoming = true))
        val library = AudioLibrary(app)
        // The menu clip is 4_800 silent samples. add can return null, and !! fails the set-up in
        // that case.
        library.assign(PromptKind.MENU, library.add("Menu", Pcm.toWavBytes(ShortArray(4_800)))!!.id)
    }

    @After fun tearDown() = peer.close()

    private fun campaign(ringTimeoutSec: Int, vararg numbers: String) {
        // maxAttempts 2 with a 1 s retry delay gives a busy number a second call. The window
        // covers every day from LocalTime.MIN to LocalTime.MAX, so no call waits for the window.
        SettingsStore(app).save(DialerConfig(mode = DialMode.SIP, maxAttempts = 2, retryDelaySec = 1,
            pauseBetweenCallsSec = 0, ringTimeoutSec = ringTimeoutSec, maxParallel = 1,
            window = AllowedWindow(DayOfWeek.entries.toSet(), LocalTime.MIN, LocalTime.MAX)))
        ContactStore(app).save(numbers.map { Contact(it) })
    }

    private fun waitFor(what: String, timeoutMs: Long = 30_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) { check(System.currentTimeMillis() < end) { what }; Thread.sleep(50) }
    }

    @Test
    fun campaignCallsEachContactRetriesTheBusyOneAndLogsEveryOutcome() {
        campaign(5, "2000", "486")
        Robolectric.buildService(CampaignService::class.java).create().startCommand(0, 1)
        // The campaign is over once CampaignState.running turns false.
        waitFor("campaign still running") { !CampaignState.running.value }

        assertEquals("Campagna completata", CampaignState.status.value)
        val rows = log.file.readLines()
        assertEquals("timestamp,numero,tentativo,esito,squillo_s,conversazione_s,sim,note", rows.first())
        // Columns 1 to 3 are the number, the attempt and the outcome. The rows are compared after
        // sorting, so the order in which they were logged does not matter.
        val outcomes = rows.drop(1).map { it.split(",").let { c -> "${c[1]} ${c[2]} ${c[3]}" } }
        assertEquals(listOf("2000 1 IVR_OPERATOR", "486 1 BUSY", "486 2 BUSY"), outcomes.sortedBy { it })
        // The answered 2000 contact was handed to 3001 by REFER, the mode and target stored in
        // init.
        assertNotNull(peer.await("REFER sip:3001@"))
    }

    @Test
    fun stopEndsTheCampaignAndCancelsTheRingingCall() {
        // A 30 s ring timeout keeps 180 ringing until the stop arrives, and the second contact
        // must never be dialled.
        campaign(30, "180", "2000")
        val service = Robolectric.buildService(CampaignService::class.java).create().startCommand(0, 1)
        assertNotNull(peer.await("INVITE 180"))
        service.get().onStartCommand(Intent(CampaignService.ACTION_STOP), 0, 2)
        waitFor("campaign still running", 10_000) { !CampaignState.running.value }

        assertEquals("Campagna fermata", CampaignState.status.value)
        assertNotNull(peer.await("CANCEL 180"))
        // No INVITE 2000 reached the peer, so the stop also ended the rest of the contact list.
        assertEquals(null, peer.events.firstOrNull { it == "INVITE 2000" })
    }

    @Test
    fun virtualLineAnswersAnIncomingCallAndHandsItToTheIvr() {
        val service = Robolectric.buildService(VirtualLineService::class.java).create().startCommand(0, 1)
        waitFor("line not listening") { VirtualLineState.active.value }
        // The service must already be listening before the peer rings 1001. The first row after
        // the header must then show IVR_OPERATOR.
        assertTrue(peer.call("1001"))
        waitFor("no outcome logged") { log.file.exists() && log.file.readLines().size > 1 }
        assertTrue(log.file.readLines()[1], log.file.readLines()[1].contains("IVR_OPERATOR"))

        service.get().onStartCommand(Intent(VirtualLineService.ACTION_STOP), 0, 2)
        waitFor("line still listening", 10_000) { !VirtualLineState.active.value }
        // Stopping the line also unregisters 1001 from the peer.
        assertNotNull(peer.await("UNREGISTER 1001"))
    }
}
