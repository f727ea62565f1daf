/*
 * Turns prompt text into WAV bytes by posting it to the ElevenLabs text-to-speech endpoint for one
 * voice, asking for raw 16 kHz PCM and prefixing a WAV header. All network work runs on the IO
 * dispatcher, and each call opens and disconnects its own connection. A companion helper lists the
 * account's voices as id/name pairs, so a caller can choose the voice ID passed to the
 * constructor.
 */
package com.mp.nexusautodialer.data

import com.mp.nexusautodialer.domain.PromptKind
import com.mp.nexusautodialer.domain.PromptSource
import com.mp.nexusautodialer.domain.Wav
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * ElevenLabs: text-to-speech legato a un voice ID specifico.
 * output_format=pcm_16000 → PCM raw a 16 kHz: si prepende l’header WAV.
 */
class ElevenLabsPromptSource(
    private val apiKey: String,
    private val voiceId: String,
    private val modelId: String = "eleven_multilingual_v2",
) : PromptSource {

    override val name = "ElevenLabs"

    override suspend fun synthesize(kind: PromptKind, text: String): ByteArray =
        withContext(Dispatchers.IO) {
            // Blank credentials are only caught here, when synthesis is attempted, and raise
            // IllegalArgumentException rather than failing at construction.
            require(apiKey.isNotBlank() && voiceId.isNotBlank()) { "Chiave API e voice ID obbligatori" }
            val conn = URL(
                "$baseUrl/v1/text-to-speech/" +
                        URLEncoder.encode(voiceId.trim(), "UTF-8") + "?output_format=pcm_16000"
            ).openConnection() as HttpURLConnection
            conn.apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 15_000; readTimeout = 60_000
                setRequestProperty("xi-api-key", apiKey.trim())
                setRequestProperty("Content-Type", "application/json")
            }
            try {
                conn.outputStream.use {
                    // The request body carries only the text and model; the prompt kind is not
                    // sent.
                    it.write(JSONObject().put("text", text).put("model_id", modelId)
                        .toString().toByteArray())
                }
                // Any non-2xx status raises IllegalStateException with the code, and the finally
                // block still disconnects.
                if (conn.responseCode !in 200..299) error("ElevenLabs HTTP ${conn.responseCode}")
                val pcm = conn.inputStream.use { it.readBytes() }
                // The header is sized from the PCM byte count, so its length fields match the
                // bytes appended after it.
                Wav.header(pcm.size) + pcm
            } finally {
                conn.disconnect()
            }
        }

    companion object {
        /** Base of the text-to-speech server: the given host unless a run points it elsewhere. */
        @Volatile var baseUrl: String = "https://api.elevenlabs.io"

        /** Elenca le voci disponibili sull’account (per scegliere il voice ID). */
        suspend fun listVoices(apiKey: String): List<Pair<String, String>> = withContext(Dispatchers.IO) {
            // No request method is set, so this is a GET.
            val conn = URL("$baseUrl/v1/voices").openConnection() as HttpURLConnection
            conn.connectTimeout = 15_000; conn.readTimeout = 30_000
            conn.setRequestProperty("xi-api-key", apiKey.trim())
            try {
                if (conn.responseCode !in 200..299) error("ElevenLabs HTTP ${conn.responseCode}")
                val body = conn.inputStream.use { it.readBytes().decodeToString() }
                val arr = JSONObject(body).getJSONArray("voices")
                (0 until arr.length()).map {
                    val o = arr.getJSONObject(it)
                    // A voice without voice_id makes getString throw; a missing name becomes "?".
                    o.getString("voice_id") to o.optString("name", "?")
                }
            } finally {
                conn.disconnect()
            }
        }
    }
}
