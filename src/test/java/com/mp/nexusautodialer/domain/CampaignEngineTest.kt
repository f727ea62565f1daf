package com.mp.nexusautodialer.domain

import java.time.LocalTime
import java.time.ZoneOffset
import java.time.ZonedDateTime
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Campagna attraverso CampaignEngine e CampaignQueue, con un placer scriptato e un orologio virtuale. */
class CampaignEngineTest {
    private val zone = ZoneOffset.UTC
    private fun at(day: Int, hour: Int) =
        ZonedDateTime.of(2024, 1, day, hour, 0, 0, 0, zone).toInstant().toEpochMilli()

    /** Risponde con l'esito scriptato per numero e tentativo (l'ultimo si ripete). */
    private class Scripted(val script: Map<String, List<CallOutcome>>) : CallPlacer {
        val calls = mutableListOf<String>()
        override suspend fun place(contact: Contact, config: DialerConfig): CallResult {
            val outs = script.getValue(contact.number)
            val n = calls.count { it == contact.number }
            calls += contact.number
            return CallResult(outs[minOf(n, outs.lastIndex)], ringSeconds = 3)
        }
    }

    private fun run(start: Long, placer: CallPlacer, config: DialerConfig, numbers: List<String>):
        Pair<List<OutcomeEntry>, List<Progress>> {
        var now = start
        val entries = mutableListOf<OutcomeEntry>()
        val progress = mutableListOf<Progress>()
        val engine = CampaignEngine(
            placer, { entries += it }, clock = { now },
            sleep = { now += it; check(now - start < 30L * 86_400_000); yield() },
            zone = zone, simLabel = "SIM1", onProgress = { progress += it },
        )
        runBlocking { withTimeout(10_000) { engine.run(numbers.map { Contact(it) }, config) } }
        return entries to progress
    }

    @Test
    fun `campaign retries retryable outcomes after the delay up to the attempt limit`() {
        val placer = Scripted(mapOf(
            "3331111111" to listOf(CallOutcome.ANSWERED),
            "3332222222" to listOf(CallOutcome.BUSY, CallOutcome.ANSWERED),
            "3333333333" to listOf(CallOutcome.NO_ANSWER),
            "3334444444" to listOf(CallOutcome.REJECTED),
        ))
        val allWeek = AllowedWindow(java.time.DayOfWeek.values().toSet(), LocalTime.MIN, LocalTime.MAX)
        val config = DialerConfig(maxAttempts = 2, retryDelaySec = 60, pauseBetweenCallsSec = 5,
            maxParallel = 1, window = allWeek)
        val (entries, progress) = run(at(1, 10), placer, config, placer.script.keys.toList())

        // Busy and no-answer come back after the others; rejected and answered do not.
        assertEquals(listOf("3331111111", "3332222222", "3333333333", "3334444444", "3332222222", "3333333333"),
            placer.calls)
        assertEquals(listOf("ANSWERED", "BUSY", "NO_ANSWER", "REJECTED", "ANSWERED", "NO_ANSWER"),
            entries.map { it.outcome })
        assertEquals(listOf(1, 1, 1, 1, 2, 2), entries.map { it.attempt })
        val busy = entries.filter { it.number == "3332222222" }.map { it.timestampMs }
        assertTrue(busy[1] - busy[0] >= 60_000)
        assertEquals(3, entries[0].ringSec)
        assertEquals("SIM1", entries[0].sim)
        assertEquals(Progress.Finished, progress.last())
    }

    @Test
    fun `outside the calling window the first call waits for the next opening`() {
        val placer = Scripted(mapOf("3331111111" to listOf(CallOutcome.ANSWERED)))
        // Saturday 6 January 12:00; the default window opens Monday 8 January at 09:00.
        val (entries, progress) = run(at(6, 12), placer, DialerConfig(maxParallel = 1), listOf("3331111111"))

        assertEquals(Progress.WaitingWindow(at(8, 9)), progress.first())
        assertEquals(listOf(at(8, 9)), entries.map { it.timestampMs })
    }
}
