/*
 * Stand-in for the text-to-speech server: an HTTP server on 127.0.0.1 (mockwebserver3) answering
 * the two calls ElevenLabsPromptSource makes, each only with the right "xi-api-key" header:
 *   GET  /v1/voices                                       -> {"voices":[{"voice_id","name"}]}, the voices espeak-ng lists
 *   POST /v1/text-to-speech/{voice_id}?output_format=pcm_16000 {"text",...}
 *        -> the text spoken by espeak-ng in that voice, as raw 16 kHz 16-bit mono little-endian PCM
 * espeak-ng writes a WAV at its own rate (22050 Hz); the samples are resampled here by linear
 * interpolation.
 * By hand: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=com.mp.nexusautodialer.stubs.voice.VoiceStandIn -Dexec.arguments=API_KEY[,PORT]
 * The app reaches it with ElevenLabsPromptSource.baseUrl = "http://127.0.0.1:PORT" and API_KEY as its key.
 */
package com.mp.nexusautodialer.stubs.voice

import java.io.Closeable
import java.io.PrintStream
import java.net.InetAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class VoiceStandIn(private val apiKey: String, private val out: PrintStream = System.out) : Closeable {
    private val server = MockWebServer()

    /** The base the app's ElevenLabsPromptSource.baseUrl takes. */
    val baseUrl: String get() = "http://127.0.0.1:${server.port}"

    fun start(port: Int = 0): VoiceStandIn {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = runCatching { answer(request) }
                .getOrElse { out.println("[voice] failed: ${it.message}"); refusal(500, it.message ?: "synthesis failed") }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        out.println("[voice] listening on $baseUrl")
        return this
    }

    private fun answer(request: RecordedRequest): MockResponse {
        if (request.headers["xi-api-key"] != apiKey) return refusal(401, "invalid api key")
        val segments = request.url.encodedPathSegments.map { URLDecoder.decode(it, "UTF-8") }
        return when {
            request.method == "GET" && segments == listOf("v1", "voices") -> {
                val arr = JSONArray()
                voices().forEach { (id, name) -> arr.put(JSONObject().put("voice_id", id).put("name", name)) }
                out.println("[voice] listed ${arr.length()} voices")
                MockResponse.Builder().addHeader("Content-Type", "application/json")
                    .body(JSONObject().put("voices", arr).toString()).build()
            }
            request.method == "POST" && segments.size == 3 && segments[0] == "v1" && segments[1] == "text-to-speech" -> {
                val voice = segments[2]
                if (request.url.queryParameter("output_format") != "pcm_16000") return refusal(400, "only pcm_16000")
                if (voices().none { it.first == voice }) return refusal(404, "voice not found")
                val text = JSONObject(request.body?.utf8().orEmpty()).optString("text")
                if (text.isBlank()) return refusal(400, "text required")
                val pcm = speak(voice, text)
                out.println("[voice] \"${text.take(40)}\" in $voice: ${pcm.size / 2} samples at 16 kHz")
                MockResponse.Builder().addHeader("Content-Type", "application/octet-stream")
                    .body(Buffer().write(pcm)).build()
            }
            else -> refusal(404, "not found")
        }
    }

    private fun refusal(code: Int, message: String): MockResponse = MockResponse.Builder().code(code)
        .addHeader("Content-Type", "application/json")
        .body(JSONObject().put("detail", JSONObject().put("message", message)).toString()).build()

    override fun close() = server.close()

    companion object {
        private const val RATE = 16_000

        /** (voice_id, name) from `espeak-ng --voices`: the voice file is the id, the voice name the name. */
        fun voices(): List<Pair<String, String>> = run("espeak-ng", "--voices").decodeToString().lines()
            .drop(1)
            .map { it.trim().split(Regex("\\s+")) }
            .filter { it.size >= 5 }
            .map { it[4] to it[3].replace('_', ' ') }

        /** The text spoken by espeak-ng as 16 kHz 16-bit mono PCM. */
        fun speak(voice: String, text: String): ByteArray {
            val p = ProcessBuilder("espeak-ng", "-v", voice, "--stdout", "--stdin").start()
            p.outputStream.use { it.write(text.toByteArray(Charsets.UTF_8)) }
            val wav = p.inputStream.use { it.readBytes() }
            check(p.waitFor() == 0) { "espeak-ng: " + p.errorStream.readBytes().decodeToString() }
            return resample(wav)
        }

        private fun run(vararg cmd: String): ByteArray {
            val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
            val bytes = p.inputStream.use { it.readBytes() }
            check(p.waitFor() == 0) { "${cmd[0]}: " + bytes.decodeToString() }
            return bytes
        }

        /**
         * Reads espeak-ng's 16-bit mono WAV (its sizes are left unset when it writes to a pipe, so
         * the data runs to the end) and resamples it to 16 kHz.
         */
        private fun resample(wav: ByteArray): ByteArray {
            val b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
            check(wav.size >= 12 && String(wav, 0, 4) == "RIFF" && String(wav, 8, 4) == "WAVE") { "espeak-ng gave no WAV" }
            var pos = 12
            var rate = 0
            while (pos + 8 <= wav.size) {
                val id = String(wav, pos, 4)
                val len = b.getInt(pos + 4)
                if (id == "fmt ") {
                    check(b.getShort(pos + 8).toInt() == 1 && b.getShort(pos + 10).toInt() == 1 && b.getShort(pos + 22).toInt() == 16) { "not 16-bit mono" }
                    rate = b.getInt(pos + 12)
                }
                if (id == "data") { pos += 8; break }
                pos += 8 + len
            }
            check(rate > 0) { "WAV without fmt" }
            val n = (wav.size - pos) / 2
            val src = ShortArray(n) { b.getShort(pos + it * 2) }
            val outN = (n.toLong() * RATE / rate).toInt()
            val dst = ByteBuffer.allocate(outN * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until outN) {
                val x = i.toDouble() * rate / RATE
                val j = x.toInt()
                val a = src[j].toDouble()
                val c = if (j + 1 < n) src[j + 1].toDouble() else a
                dst.putShort((a + (c - a) * (x - j)).toInt().toShort())
            }
            return dst.array()
        }

        @JvmStatic
        fun main(args: Array<String>) {
            VoiceStandIn(args.getOrNull(0) ?: error("usage: API_KEY [PORT]")).start(args.getOrNull(1)?.toInt() ?: 0)
            Thread.currentThread().join()
        }
    }
}
