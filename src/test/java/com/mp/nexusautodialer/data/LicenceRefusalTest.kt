package com.mp.nexusautodialer.data

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.mp.nexusautodialer.domain.LicenseState
import com.mp.nexusautodialer.service.CampaignService
import com.mp.nexusautodialer.stubs.keystore.AndroidKeyStoreStandIn
import com.mp.nexusautodialer.stubs.licence.LicenceStandIn
import com.mp.nexusautodialer.ui.LicenseActivity
import com.mp.nexusautodialer.ui.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LicenceRefusalTest {
    private val server = LicenceStandIn().start()

    init {
        AndroidKeyStoreStandIn.install()
        LicenseStore.site = server.site
    }

    @After fun tearDown() {
        LicenseStore.site = LicenseStore.SITE
        server.close()
    }

    private fun find(v: View, text: String): View? = when {
        v is TextView && v.text.contains(text) -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun verifyIsRefusedAndCampaignStaysBlocked() {
        val app = RuntimeEnvironment.getApplication()
        val store = LicenseStore(app)
        assertEquals(LicenseStore.CheckResult.NOT_AUTHORIZED, runBlocking { store.refresh() })
        assertNull(store.claims())
        assertFalse(store.state() is LicenseState.Active)

        // The start button refreshes the licence against the server, then the guard sends the
        // user to the licence screen and no campaign starts.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shadowApp = shadowOf(app)
        shadowApp.clearNextStartedActivities()
        var button = find(activity.window.decorView, "AVVIA CAMPAGNA")!!
        while (!button.hasOnClickListeners()) button = button.parent as View
        button.performClick()
        val end = System.currentTimeMillis() + 15_000
        var next = shadowApp.nextStartedActivity
        while (next == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
            next = shadowApp.nextStartedActivity
        }
        assertEquals(LicenseActivity::class.java.name, next?.component?.className)
        val services = generateSequence { shadowApp.nextStartedService }.map { it.component?.className }.toList()
        assertFalse(CampaignService::class.java.name in services)
    }
}
