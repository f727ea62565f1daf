package com.mp.nexusautodialer.domain

/**
 * Una riga del report per-numero dell'ultima campagna.
 *
 * @param timestampMs epoch ms della chiusura del tentativo
 * @param number numero chiamato
 * @param attempt numero del tentativo
 * @param outcome esito finale
 * @param ringSec secondi di squillo pre-risposta (0 se n/d)
 * @param talkSec secondi di conversazione
 * @param sim etichetta SIM usata (vuota se n/d)
 * @param note nota opzionale sull'esito
 */
data class OutcomeEntry(
    val timestampMs: Long,
    val number: String,
    val attempt: Int,
    val outcome: String,
    val ringSec: Int = 0,
    val talkSec: Int = 0,
    val sim: String = "",
    val note: String = "",
)
