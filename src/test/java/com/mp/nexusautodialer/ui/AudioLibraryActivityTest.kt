package com.mp.nexusautodialer.ui

import android.content.DialogInterface
import com.mp.nexusautodialer.data.AudioLibrary
import com.mp.nexusautodialer.domain.Pcm
import com.mp.nexusautodialer.stubs.keystore.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AudioLibraryActivityTest {
    init { AndroidKeyStoreStandIn.install() }

    @Test
    fun clipIsListedWithItsLengthAndDeletedFromItsCard() {
        val lib = AudioLibrary(RuntimeEnvironment.getApplication())
        lib.add("Offerta", Pcm.toWavBytes(ShortArray(16_000)))!!
        val activity = Robolectric.buildActivity(AudioLibraryActivity::class.java).setup().get()
        activity.shown("🎵  Offerta")
        activity.shown("0:01  ·  non assegnato")

        activity.tap("Elimina")
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMain()
        assertEquals(emptyList<Any>(), lib.list())
        activity.shown("Nessun audio. Aggiungine uno qui sotto.")
    }
}
