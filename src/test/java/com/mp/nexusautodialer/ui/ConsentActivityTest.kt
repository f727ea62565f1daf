/*
 * Follows ConsentActivity from launch to confirmation. The confirm button stays disabled after the
 * consent item alone. Asking for permissions requests exactly ALL_PERMS, and the button is enabled
 * once they are granted and the activity is paused and resumed. Tapping it stores the consent in
 * SettingsStore and writes CONSENSO_INIZIALE_CONFERMATO as the last OutcomeLog entry. The activity
 * then finishes with RESULT_OK.
 */
package com.mp.nexusautodialer.ui

import android.app.Activity
import com.mp.nexusautodialer.data.OutcomeLog
import com.mp.nexusautodialer.data.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConsentActivityTest {
    @Test
    fun confirmWaitsForConsentAndPermissionsThenStoresTheConsent() {
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(ConsentActivity::class.java).setup()
        val activity = controller.get()
        val confirm = activity.shown("ATTIVA NEXUS DIALER E INIZIA")

        activity.tap("Confermo che il call center")
        assertFalse(confirm.isEnabled)

        activity.tap("Concedi Tutti i Permessi")
        assertEquals(ConsentActivity.ALL_PERMS.toList(),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(*ConsentActivity.ALL_PERMS)
        // Granting the permissions through the shadow is not enough by itself: the button is
        // checked only after the pause and resume that follow.
        controller.pause().resume()
        assertTrue(confirm.isEnabled)

        activity.tap("ATTIVA NEXUS DIALER E INIZIA")
        assertTrue(SettingsStore(app).isConsentConfirmed())
        assertTrue(OutcomeLog(app).tail(1).single().contains("CONSENSO_INIZIALE_CONFERMATO"))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }
}
