package com.mp.nexusautodialer.ui

import android.content.DialogInterface
import com.mp.nexusautodialer.data.AudioLibrary
import com.mp.nexusautodialer.data.ElevenLabsPromptSource
import com.mp.nexusautodialer.data.SipSettingsStore
import com.mp.nexusautodialer.domain.Pcm
import com.mp.nexusautodialer.stubs.keystore.AndroidKeyStoreStandIn
import com.mp.nexusautodialer.stubs.voice.VoiceStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AudioLibraryActivityTest {
    init { AndroidKeyStoreStandIn.install() }

    @Test
    fun clipIsListedWithItsLengthAndDeletedFromItsCard() {
        val lib = AudioLibrary(RuntimeEnvironment.getApplication())
        // A clip of 16_000 samples is shown on its card as 0:01.
        lib.add("Offerta", Pcm.toWavBytes(ShortArray(16_000)))!!
        val activity = Robolectric.buildActivity(AudioLibraryActivity::class.java).setup().get()
        activity.shown("🎵  Offerta")
        activity.shown("0:01  ·  non assegnato")

        activity.tap("Elimina")
        // Deletion is confirmed with the positive button of the latest alert dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMain()
        assertEquals(emptyList<Any>(), lib.list())
        activity.shown("Nessun audio. Aggiungine uno qui sotto.")
    }

    @Test
    fun loadingTheVoicesKeepsTheSavedVoice() {
        val server = VoiceStandIn("voice-key").start()
        // baseUrl is shared state, so finally restores the public endpoint and closes the server
        // even when an assertion fails.
        ElevenLabsPromptSource.baseUrl = server.baseUrl
        try {
            // The voice whose second field is "Italian" is picked, and its id is saved with the
            // key before the activity starts.
            val italian = VoiceStandIn.voices().first { it.second == "Italian" }.first
            SipSettingsStore(RuntimeEnvironment.getApplication()).saveEleven("voice-key", italian)
            val activity = Robolectric.buildActivity(AudioLibraryActivity::class.java).setup().get()
            activity.tap("Carica le mie voci")
            assertTrue(waitFor { ShadowToast.getTextOfLatestToast()?.endsWith("voci caricate") == true })
            idleMain()
            // After the voices load, the field still holds the saved id and has not switched to
            // another voice.
            assertEquals(italian, activity.field("Voice ID").text.toString())
        } finally {
            ElevenLabsPromptSource.baseUrl = "https://api.elevenlabs.io"
            server.close()
        }
    }
}
