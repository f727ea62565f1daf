/*
 * Models a weekly dialing window made of allowed weekdays and a half-open time-of-day range,
 * checked against zoned timestamps. millisUntilOpen builds on isAllowed, then scans forward day by
 * day in the timestamp's own zone; the companion's zoned turns epoch millis into the ZonedDateTime
 * both methods take.
 */
package com.mp.nexusautodialer.domain

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Fascia oraria di composizione consentita:
 * giorni della settimana + intervallo di ore. Puro e testabile senza Android.
 *
 * @property start incluso, @property end escluso (es. 09:00–13:00).
 */
data class AllowedWindow(
    val days: Set<DayOfWeek>,
    val start: LocalTime,
    val end: LocalTime
) {
    init {
        require(start.isBefore(end)) { "start deve precedere end" }
    }

    /** True se [now] cade nella fascia consentita (giorno della settimana + ora). */
    fun isAllowed(now: ZonedDateTime): Boolean {
        val t = now.toLocalTime()
        // Because end is exclusive, with 09:00–19:00 a time of 09:00 passes but 19:00 does not.
        return now.dayOfWeek in days && !t.isBefore(start) && t.isBefore(end)
    }

    /**
     * Quanti millisecondi mancano all'apertura successiva della fascia da [now].
     * 0 se [now] è già dentro. Cerca il prossimo giorno ammesso (entro 8 giorni).
     */
    fun millisUntilOpen(now: ZonedDateTime): Long {
        if (days.isEmpty()) return Long.MAX_VALUE
        if (isAllowed(now)) return 0L
        // Offsets 0 to 7 cover a full week plus today: with only Monday allowed and now Monday
        // 20:00, today's 09:00 opening is not after now, so offset 7 finds next Monday.
        for (i in 0..7) {
            val date = now.toLocalDate().plusDays(i.toLong())
            if (date.dayOfWeek !in days) continue
            val open = ZonedDateTime.of(date, start, now.zone)
            if (open.isAfter(now)) {
                return open.toInstant().toEpochMilli() - now.toInstant().toEpochMilli()
            }
        }
        return Long.MAX_VALUE
    }

    companion object {
        /** Default: Lunedì–Venerdì 09:00–19:00. */
        fun default() = AllowedWindow(
            days = setOf(
                DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY,
                DayOfWeek.THURSDAY, DayOfWeek.FRIDAY
            ),
            start = LocalTime.of(9, 0),
            end = LocalTime.of(19, 0)
        )

        /** Helper per costruire lo ZonedDateTime da millis nella zona indicata. */
        fun zoned(epochMs: Long, zone: ZoneId): ZonedDateTime =
            Instant.ofEpochMilli(epochMs).atZone(zone)
    }
}
