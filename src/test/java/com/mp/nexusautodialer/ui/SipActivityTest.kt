package com.mp.nexusautodialer.ui

import android.content.Intent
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
    init { AndroidKeyStoreStandIn.install() }

    @Test
    fun saveStoresTheLineAndReceivingWaitsForTheCompatibilityTest() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, SipActivity::class.java).putExtra("line", "messagenet")
        val activity = Robolectric.buildActivity(SipActivity::class.java, intent).setup().get()
        activity.shown("➡  In modifica")

        activity.field("sip.provider.it oppure sip.provider.it:5070").setText("127.0.0.1")
        activity.field("Utente o numero").setText("100")
        activity.field("Password").setText("segreta")
        activity.field("3331112223, 3334445556").setText("201")
        activity.field("8").setText("90")
        activity.tap("Salva")

        val store = SipSettingsStore(app, "messagenet")
        val account = store.loadAccount()
        assertEquals("127.0.0.1", account.domain)
        assertEquals("segreta", account.password)
        assertTrue(account.isComplete())
        assertEquals("201", store.operatorTarget())
        assertEquals(60, store.menuTimeoutSec())

        activity.tap("Ricevere chiamate")
        activity.tap("Attiva ricezione")
        assertEquals("Esegui prima il test di compatibilità (sezione 5)", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)
    }
}
