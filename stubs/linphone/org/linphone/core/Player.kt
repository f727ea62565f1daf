/*
 * Stand-in for the phone's SIP SDK (org.linphone.core), written from this app's callers
 * (telecom/LinphoneSipClient, SipRuntime) with only the members they use. Signalling is real SIP
 * over JAIN-SIP; audio devices (player, conference mixing, microphone) are stand-ins.
 */
package org.linphone.core

import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/** Player callbacks; override the ones needed. */
open class PlayerListenerStub {
    open fun onEofReached(player: Player) {}
}

/**
 * A call's audio player. The device stand-in "plays" a WAV file for its length (read from its
 * header) and then reports end of file; pause keeps the position, close forgets the file.
 */
class Player internal constructor() {
    /** A set: adding the same listener again does not make it hear the end twice. */
    private val listeners = CopyOnWriteArraySet<PlayerListenerStub>()
    private var lengthMs = -1L
    private var positionMs = 0L
    private var startedAt = 0L
    private var eof: ScheduledFuture<*>? = null
    /** Bumped by each start, pause and close, so a stale end-of-file timer does nothing. */
    private var generation = 0

    fun addListener(listener: PlayerListenerStub) { listeners.add(listener) }
    fun removeListener(listener: PlayerListenerStub) { listeners.remove(listener) }

    /** 0 when [filename] is a readable WAV file, -1 otherwise. */
    @Synchronized fun open(filename: String): Int {
        close()
        lengthMs = wavLengthMs(File(filename)) ?: return -1
        return 0
    }

    @Synchronized fun start(): Int {
        if (lengthMs < 0) return -1
        if (eof != null) return 0
        startedAt = System.currentTimeMillis()
        val run = ++generation
        eof = clock.schedule({ reachEnd(run) }, lengthMs - positionMs, TimeUnit.MILLISECONDS)
        return 0
    }

    @Synchronized fun pause(): Int {
        val running = eof ?: return 0
        running.cancel(false)
        eof = null
        generation++
        positionMs = (positionMs + System.currentTimeMillis() - startedAt).coerceAtMost(lengthMs)
        return 0
    }

    @Synchronized fun close() {
        eof?.cancel(false)
        eof = null
        generation++
        lengthMs = -1
        positionMs = 0
    }

    private fun reachEnd(run: Int) {
        synchronized(this) {
            if (run != generation || eof == null) return
            eof = null
            positionMs = lengthMs
        }
        listeners.forEach { it.onEofReached(this) }
    }

    private companion object {
        val clock = Executors.newSingleThreadScheduledExecutor { Thread(it, "player-clock").apply { isDaemon = true } }

        /** Length of the data chunk over the format's byte rate; null when the file is no WAV. */
        fun wavLengthMs(file: File): Long? = runCatching {
            RandomAccessFile(file, "r").use { f ->
                val head = ByteArray(12).also { f.readFully(it) }
                if (String(head, 0, 4, Charsets.US_ASCII) != "RIFF" || String(head, 8, 4, Charsets.US_ASCII) != "WAVE") return null
                var byteRate = 0L
                while (f.filePointer + 8 <= f.length()) {
                    val id = ByteArray(4).also { f.readFully(it) }.toString(Charsets.US_ASCII)
                    val size = Integer.reverseBytes(f.readInt()).toLong() and 0xffffffffL
                    when (id) {
                        "fmt " -> {
                            f.skipBytes(4)
                            byteRate = Integer.reverseBytes(f.readInt()).toLong() and 0xffffffffL
                            f.seek(f.filePointer - 8 + size + (size and 1))
                        }
                        "data" -> {
                            if (byteRate <= 0) return null
                            val bytes = minOf(size, f.length() - f.filePointer)
                            return bytes * 1000 / byteRate
                        }
                        else -> f.seek(f.filePointer + size + (size and 1))
                    }
                }
                null
            }
        }.getOrNull()
    }
}
