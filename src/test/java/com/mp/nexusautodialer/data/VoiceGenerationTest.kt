package com.mp.nexusautodialer.data

import com.mp.nexusautodialer.domain.PromptKind
import com.mp.nexusautodialer.domain.Wav
import com.mp.nexusautodialer.stubs.voice.VoiceStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VoiceGenerationTest {
    private val server = VoiceStandIn("voice-key").start()

    init { ElevenLabsPromptSource.baseUrl = server.baseUrl }

    @After fun tearDown() {
        ElevenLabsPromptSource.baseUrl = "https://api.elevenlabs.io"
        server.close()
    }

    @Test
    fun generatedPromptBecomesAPlayableClip() = runBlocking {
        val text = "Premi uno per parlare con un operatore"
        val voice = ElevenLabsPromptSource.listVoices("voice-key").first { it.second == "Italian" }.first
        val wav = ElevenLabsPromptSource("voice-key", voice).synthesize(PromptKind.MENU, text)

        val info = Wav.parse(wav)!!
        assertEquals(16000 to 1, info.sampleRate to info.channels)
        assertArrayEquals(VoiceStandIn.speak(voice, text), wav.copyOfRange(44, wav.size))
        assertTrue(info.durationMs > 1000)

        val lib = AudioLibrary(RuntimeEnvironment.getApplication())
        val clip = lib.add("Menu", wav)!!
        assertArrayEquals(wav, lib.file(clip).readBytes())
        assertEquals(info.durationMs, clip.durationMs.toLong())

        // A wrong key is turned away and reported with the server's code.
        val refused = runCatching { ElevenLabsPromptSource("other-key", voice).synthesize(PromptKind.MENU, text) }
        assertEquals("ElevenLabs HTTP 401", refused.exceptionOrNull()?.message)
    }
}
