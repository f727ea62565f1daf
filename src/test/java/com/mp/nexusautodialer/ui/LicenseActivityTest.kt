/*
 * Opens LicenseActivity with the licence server rule in place and checks that the device code from
 * LicenseStore is shown on screen. It then checks that "Copia" copies that code to the clipboard
 * and that a manual verification ends refused with the status shown.
 */
package com.mp.nexusautodialer.ui

import com.mp.nexusautodialer.LicenceServerRule
import android.content.ClipboardManager
import com.mp.nexusautodialer.data.LicenseStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LicenseActivityTest {
    /**
     * JUnit applies this rule around each test, so the screen's licence checks run with it in
     * place.
     */
    @get:Rule val licence = LicenceServerRule()

    @Test
    fun deviceCodeIsCopiedAndVerifyEndsRefused() {
        val activity = Robolectric.buildActivity(LicenseActivity::class.java).setup().get()
        val code = LicenseStore(activity).deviceCode()
        activity.shown(code)

        activity.tap("Copia")
        // The `!!` fails the test if the tap put nothing on the clipboard.
        val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(code, clip.getItemAt(0).text.toString())

        // The check the screen may start on opening ends first; then the button's own check.
        assertTrue(waitFor { activity.shown("Verifica attivazione").isEnabled })
        // The toast is cleared here so that getTextOfLatestToast can only see a toast from this
        // tap, not one from the check on opening.
        ShadowToast.reset()
        activity.tap("Verifica attivazione")
        // The answer arrives after the tap returns, so the main looper is run and the toast polled
        // for up to 15 s.
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Codice non ancora collegato") == true })
        // `shown` throws when no view matches the label, so this line works as the assertion.
        activity.shown("NON ATTIVA")
    }
}
