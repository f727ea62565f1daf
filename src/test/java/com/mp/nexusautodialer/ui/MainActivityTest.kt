/*
 * Exercises MainActivity end to end under Robolectric. The tests cover the wizard tiles that open
 * other screens, the dial mode saved to SettingsStore, and status lines that follow GatewayState
 * and CampaignState. They also cover CSV export and import through document-picker results, and a
 * campaign start the licence refuses. tearDown puts the shared state values back.
 */
package com.mp.nexusautodialer.ui

import com.mp.nexusautodialer.LicenceServerRule
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.telephony.SubscriptionManager
import android.widget.RadioButton
import com.mp.nexusautodialer.data.ContactStore
import com.mp.nexusautodialer.data.OutcomeLog
import com.mp.nexusautodialer.data.SettingsStore
import com.mp.nexusautodialer.domain.OutcomeEntry
import com.mp.nexusautodialer.domain.DialMode
import com.mp.nexusautodialer.service.CampaignState
import com.mp.nexusautodialer.service.GatewayState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit applies this rule around each test, so the licence checks made by the screen run with
     * it in place.
     */
    @get:Rule val licence = LicenceServerRule()

    /**
     * GatewayState and CampaignState hold process-wide values, so each is reset here to keep one
     * test's status from showing in the next.
     */
    @After fun tearDown() {
        GatewayState.connected.value = false
        GatewayState.status.value = "Disconnesso"
        CampaignState.status.value = "Inattiva"
    }

    @Test
    fun wizardTilesOpenScreensModeIsSavedAndStatusFollowsTheService() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // nextStartedActivity pops started intents in order: the first is the consent screen
        // opened on launch, and each tile's screen follows.
        val shadow = shadowOf(activity)
        // Consent not yet confirmed: the consent screen opens over the page.
        assertEquals(ConsentActivity::class.java.name, shadow.nextStartedActivity.component?.className)

        activity.tap("3 · Linee")
        assertEquals(SipActivity::class.java.name, shadow.nextStartedActivity.component?.className)
        activity.tap("5 · Messaggi")
        assertEquals(AudioLibraryActivity::class.java.name, shadow.nextStartedActivity.component?.className)

        activity.tap("Linee SIP")
        // The tap alone saves the mode, so a fresh SettingsStore reads SIP back without any other
        // save step.
        assertEquals(DialMode.SIP, SettingsStore(RuntimeEnvironment.getApplication()).load().mode)

        GatewayState.connected.value = true
        GatewayState.status.value = "Connesso"
        CampaignState.status.value = "In corso"
        // The screen reacts to the state changes through the main looper, so that looper is run
        // before the labels are read.
        idleMain()
        // `shown` also accepts suffix and prefix matches, so comparing the full text confirms the
        // label is exact.
        assertEquals("🔓 ONLINE", activity.shown("🔓 ONLINE").text.toString())
        assertEquals("Stato: In corso", activity.shown("Stato: In corso").text.toString())
    }

    @Test
    fun exportCopiesTheOutcomeLogIntoTheChosenDocument() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val log = OutcomeLog(activity)
        // One entry is recorded first so the log file has content for the export to copy.
        log.record(OutcomeEntry(timestampMs = 0, number = "3331112223", attempt = 1, outcome = "RISPOSTA"))
        val target = Uri.parse("content://docs/esiti.csv")
        val out = ByteArrayOutputStream()
        // Registers `out` as the stream the content resolver opens for `target`, so whatever the
        // screen writes can be read back.
        shadowOf(activity.contentResolver).registerOutputStream(target, out)

        activity.tap("Esporta CSV")
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        // Delivers the picker's result as if the user had chosen `target`.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(target))
        // The document must match the log file's text exactly, so the export copies it unchanged.
        assertEquals(log.file.readText(), out.toString(Charsets.UTF_8.name()))
    }

    @Test
    fun importButtonLoadsThePickedListIntoTheCampaign() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = Uri.parse("content://docs/lista.csv")
        shadowOf(activity.contentResolver).registerInputStream(
            list, ByteArrayInputStream("3331112223\n0612345678\nnessuno\n".toByteArray()))

        activity.tap("Importa lista numeri (CSV / TXT)")
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(list))
        idleMain()
        assertEquals(listOf("3331112223", "0612345678"), ContactStore(activity).load().map { it.number })
        assertEquals("2 contatti pronti", activity.shown("2 contatti pronti").text.toString())
        assertEquals("2 importati • 1 scartati • 0 duplicati", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun startKeepsTheCheckedSimUntilTheLicenceTurnsTheCampaignAway() {
        val app = RuntimeEnvironment.getApplication()
        // Two active SIMs are set up, ids 3 and 5 in slots 0 and 1. The slot-1 SIM named "Due"
        // appears as "SIM 2 - Due".
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(0).setDisplayName("Uno").buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(5).setSimSlotIndex(1).setDisplayName("Due").buildSubscriptionInfo(),
        )
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.tap("SIM 2 - Due")
        activity.tap("AVVIA CAMPAGNA")
        // The licence refuses the start, which is reported by a toast that arrives later, so the
        // toast is polled for it.
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Attiva la licenza di questo telefono per avviare le campagne" })
        // The refusal must not reset the choice: the second SIM stays checked.
        assertTrue((activity.shown("SIM 2 - Due") as RadioButton).isChecked)
    }
}
