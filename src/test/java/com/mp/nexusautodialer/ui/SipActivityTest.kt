/*
 * Drives SipActivity on one SIP line. The first test checks that the saved fields reach
 * SipSettingsStore under the same line key, and that receiving calls is refused, with no service
 * started, until the compatibility test has run. The second test checks that the operator guide is
 * shared as plain text through a chooser. It also checks that installing Linphone tries the
 * store's market link first and opens the web page when nothing resolves that link.
 */
package com.mp.nexusautodialer.ui

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import com.mp.nexusautodialer.data.SipSettingsStore
import com.mp.nexusautodialer.stubs.keystore.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SipActivityTest {
    /**
     * Installs the AndroidKeyStore provider, which Robolectric lacks, for each test instance.
     * Later calls keep the provider already installed.
     */
    init { AndroidKeyStoreStandIn.install() }

    @Test
    fun saveStoresTheLineAndReceivingWaitsForTheCompatibilityTest() {
        val app = RuntimeEnvironment.getApplication()
        // The "line" extra chooses which line the screen edits; the store below is opened with the
        // same key to read it back.
        val intent = Intent(app, SipActivity::class.java).putExtra("line", "messagenet")
        val activity = Robolectric.buildActivity(SipActivity::class.java, intent).setup().get()
        activity.shown("➡  In modifica")

        activity.field("sip.provider.it oppure sip.provider.it:5070").setText("127.0.0.1")
        activity.field("Utente o numero").setText("100")
        activity.field("Password").setText("segreta")
        activity.field("3331112223, 3334445556").setText("201")
        // The field with hint "8" takes 90, but the store reads back 60, so the saved menu timeout
        // is held to at most 60.
        activity.field("8").setText("90")
        activity.tap("Salva")

        val store = SipSettingsStore(app, "messagenet")
        val account = store.loadAccount()
        assertEquals("127.0.0.1", account.domain)
        assertEquals("segreta", account.password)
        assertTrue(account.isComplete())
        // The operator target comes back exactly as typed.
        assertEquals("201", store.operatorTarget())
        assertEquals(60, store.menuTimeoutSec())

        activity.tap("Ricevere chiamate")
        activity.tap("Attiva ricezione")
        assertEquals("Esegui prima il test di compatibilità (sezione 5)", ShadowToast.getTextOfLatestToast())
        // A null nextStartedService proves the refused tap started no service.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun guideIsSharedAsTextAndTheStoreFallsBackToTheWebPage() {
        val activity = Robolectric.buildActivity(SipActivity::class.java).setup().get()
        val shadow = shadowOf(activity)
        activity.tap("Invia le istruzioni agli operatori")
        // The started intent is a chooser, and the send intent itself is carried in EXTRA_INTENT.
        val shared = shadow.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("NEXUS DIALER"))

        activity.tap("Installa Linphone")
        // Robolectric does not check whether an activity can handle an intent by default, so the
        // market link is started even though nothing handles it.
        assertEquals("market://details?id=org.linphone", shadow.nextStartedActivity.dataString)
        // No store app: the web page opens instead.
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=org.linphone"))
        shadowOf(activity.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        // From here, starting an intent that no activity resolves throws. The market link now
        // fails, and only the web link, resolved by the registered browser, can open.
        shadowOf(activity.application).checkActivities(true)
        activity.tap("Installa Linphone")
        assertEquals(web.dataString, shadow.nextStartedActivity.dataString)
    }
}
