package com.mp.nexusautodialer.data

import android.content.Context
import com.mp.nexusautodialer.domain.AllowedWindow
import com.mp.nexusautodialer.domain.CsvContacts
import com.mp.nexusautodialer.domain.DialMode
import com.mp.nexusautodialer.domain.DialerConfig
import com.mp.nexusautodialer.domain.Pcm
import com.mp.nexusautodialer.domain.PromptKind
import com.mp.nexusautodialer.domain.SipAccount
import com.mp.nexusautodialer.stubs.keystore.AndroidKeyStoreStandIn
import java.time.DayOfWeek
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataStoresTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    init { AndroidKeyStoreStandIn.install() }

    @Test
    fun campaignFormSavedAndReadBack() {
        val cfg = DialerConfig(
            mode = DialMode.MIXED, operatorNumber = "+390212345", maxAttempts = 4, retryDelaySec = 300,
            pauseBetweenCallsSec = 3, ringTimeoutSec = 25, operatorRingTimeoutSec = 15,
            window = AllowedWindow(setOf(DayOfWeek.SATURDAY), LocalTime.of(10, 30), LocalTime.of(12, 15)),
            simSubscriptionId = 2, maxParallel = 3, hideCallerId = true,
        )
        SettingsStore(app).save(cfg)
        assertEquals(cfg, SettingsStore(app).load())
    }

    @Test
    fun csvImportIsStoredAsContacts() {
        val parsed = CsvContacts.parse("nome;telefono\nAnna;333 111 2222\nBruno;abc\nCarla;0039 02 1234567\n")
        ContactStore(app).save(parsed.contacts)
        assertEquals(listOf("3331112222", "+39021234567"), ContactStore(app).load().map { it.number })
    }

    @Test
    fun sipPasswordIsStoredEncryptedAndReadsBack() {
        SipSettingsStore(app, "A").saveAccount(SipAccount(domain = "127.0.0.1", username = "100", password = "s3cret-pw"))
        val stored = app.getSharedPreferences("sip", Context.MODE_PRIVATE).getString("A_pwd", null)!!
        assertFalse(stored.contains("s3cret-pw"))
        assertEquals("s3cret-pw", SipSettingsStore(app, "A").loadAccount().password)
    }

    @Test
    fun clipAddedAssignedRenamedDeletedAndPromptPathFollows() {
        val lib = AudioLibrary(app)
        val prompts = PromptStore(app)
        assertNull(lib.add("not audio", "hello".toByteArray()))
        val clip = lib.add("Menu", Pcm.toWavBytes(ShortArray(8000)))!!
        assertEquals(500L, clip.durationMs)
        assertNull(prompts.path(PromptKind.MENU))

        lib.assign(PromptKind.MENU, clip.id)
        assertEquals(lib.file(clip).absolutePath, prompts.path(PromptKind.MENU))
        lib.rename(clip.id, "Menu dicembre")
        assertEquals(listOf("Menu dicembre"), lib.list().map { it.name })

        lib.delete(clip.id)
        assertEquals(emptyList<Any>(), lib.list())
        assertFalse(lib.file(clip).exists())
        assertNull(prompts.path(PromptKind.MENU))
    }
}
