/*
 * Turns each OutcomeEntry into one CSV row whose eight columns follow HEADER's order. The
 * timestamp is written as a UTC ISO-8601 instant, and every cell passes through esc.
 */
package com.mp.nexusautodialer.domain

import java.time.Instant

/** Serializzazione CSV dei log. */
object OutcomeCsv {
    const val HEADER =
        "timestamp,numero,tentativo,esito,squillo_s,conversazione_s,sim,note"

    fun line(e: OutcomeEntry): String = listOf(
        Instant.ofEpochMilli(e.timestampMs).toString(),
        e.number,
        e.attempt.toString(),
        e.outcome,
        e.ringSec.toString(),
        e.talkSec.toString(),
        e.sim,
        e.note,
    ).joinToString(",") { esc(it) }

    private fun esc(s: String): String {
        // Neutralizza la formula injection: una cella che inizia con =, +, - o @ viene prefissata con un
        // apostrofo. Fanno eccezione i numeri interi con segno opzionale (es. "+39055..." o "-5"), che
        // non sono formule.
        var v = if (s.isNotEmpty() && s[0] in "=+@-" &&
            !s.matches(Regex("[+-]?\\d+"))) "'$s" else s
        // Quoting runs after the apostrophe prefix is added, so the prefix ends up inside the
        // quotes. For example, =A,B becomes "'=A,B".
        if (v.any { it == ',' || it == '"' || it == '\n' }) {
            v = "\"" + v.replace("\"", "\"\"") + "\""
        }
        return v
    }
}
