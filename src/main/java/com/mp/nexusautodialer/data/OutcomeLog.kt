/*
 * Appends one CSV row per outcome to a file in internal storage and reads back recent rows.
 */
package com.mp.nexusautodialer.data

import android.content.Context
import com.mp.nexusautodialer.domain.OutcomeCsv
import com.mp.nexusautodialer.domain.OutcomeEntry
import com.mp.nexusautodialer.domain.OutcomeSink
import java.io.File

/**
 * Registro esiti in CSV nella memoria interna.
 *
 * Colonne: timestamp,numero,tentativo,esito,squillo_s,conversazione_s,sim,note
 * Una riga dati per esito registrato.
 */
class OutcomeLog(context: Context) : OutcomeSink {

    val file: File = File(context.filesDir, "esiti.csv")

    /**
     * Synchronized on the instance so that the header check and the appends from concurrent
     * callers do not interleave.
     */
    @Synchronized
    override fun record(entry: OutcomeEntry) {
        // The header is written only when the file is missing, so tail() can always drop the first
        // line.
        if (!file.exists()) {
            file.writeText(OutcomeCsv.HEADER + "\n")
        }
        file.appendText(OutcomeCsv.line(entry) + "\n")
    }

    /** Ultime N righe dati (intestazione esclusa). */
    fun tail(n: Int): List<String> =
        if (file.exists()) file.readLines().drop(1).takeLast(n) else emptyList()
}
