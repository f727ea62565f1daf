/*
 * Contract that receives one OutcomeEntry for every finished call attempt.
 */
package com.mp.nexusautodialer.domain

/** Riceve l'esito di ogni tentativo di chiamata. */
fun interface OutcomeSink {
    fun record(entry: OutcomeEntry)
}
