package com.mp.nexusautodialer.data

import com.mp.nexusautodialer.LicenceServerRule
import com.mp.nexusautodialer.domain.LicenseState
import com.mp.nexusautodialer.service.CampaignService
import com.mp.nexusautodialer.ui.LicenseActivity
import com.mp.nexusautodialer.ui.MainActivity
import com.mp.nexusautodialer.ui.idleMain
import com.mp.nexusautodialer.ui.tap
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LicenceRefusalTest {
    @get:Rule val licence = LicenceServerRule()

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
        activity.tap("AVVIA CAMPAGNA")
        val end = System.currentTimeMillis() + 15_000
        var next = shadowApp.nextStartedActivity
        while (next == null && System.currentTimeMillis() < end) {
            idleMain()
            Thread.sleep(50)
            next = shadowApp.nextStartedActivity
        }
        assertEquals(LicenseActivity::class.java.name, next?.component?.className)
        val services = generateSequence { shadowApp.nextStartedService }.map { it.component?.className }.toList()
        assertFalse(CampaignService::class.java.name in services)
    }
}
