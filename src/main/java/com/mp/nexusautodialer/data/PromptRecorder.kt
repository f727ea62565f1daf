/*
 * Records the microphone into a new library clip: start() opens an AudioRecord at 16 kHz mono
 * 16-bit and a thread collects the PCM until stop(name), which closes the microphone and adds the
 * audio to the AudioLibrary as a WAV. One recording at a time.
 */
package com.mp.nexusautodialer.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.mp.nexusautodialer.domain.Clip
import com.mp.nexusautodialer.domain.Wav
import java.io.ByteArrayOutputStream

/** Registrazione dal microfono verso la libreria audio. */
class PromptRecorder(private val library: AudioLibrary, private val context: Context) {

    @Volatile
    var isRecording = false
        private set

    private var record: AudioRecord? = null
    private var reader: Thread? = null
    private val pcm = ByteArrayOutputStream()

    /**
     * False when a recording is already running, the microphone permission is missing, or the
     * microphone can't be opened.
     */
    fun start(): Boolean {
        if (isRecording) return false
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return false
        val min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (min <= 0) return false
        val r = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, min * 4)
        } catch (e: Exception) {
            return false
        }
        if (r.state != AudioRecord.STATE_INITIALIZED) { r.release(); return false }
        try {
            r.startRecording()
        } catch (e: IllegalStateException) {
            r.release(); return false
        }
        synchronized(pcm) { pcm.reset() }
        record = r
        isRecording = true
        reader = Thread {
            val buf = ByteArray(min)
            while (isRecording) {
                val n = r.read(buf, 0, buf.size)
                if (n < 0) break
                synchronized(pcm) { pcm.write(buf, 0, n) }
            }
        }.apply { start() }
        return true
    }

    /** Null when nothing is recording, nothing was captured, or the library refuses the clip. */
    fun stop(name: String): Clip? {
        if (!isRecording) return null
        isRecording = false
        reader?.join()
        reader = null
        record?.run { runCatching { stop() }; release() }
        record = null
        val data = synchronized(pcm) { pcm.toByteArray() }
        if (data.isEmpty()) return null
        return library.add(name, Wav.header(data.size, RATE) + data)
    }

    private companion object {
        const val RATE = 16000
    }
}
