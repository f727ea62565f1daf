package com.mp.nexusautodialer.domain

/**
 * La destinazione di una riga ([IvrTarget.destination]) può contenere più operatori: qui il testo
 * libero viene trasformato nell'elenco degli operatori.
 */
object OperatorGroups {
    /** Trasforma il testo libero in una lista di numeri operatore: separa su virgola/punto e virgola/righe,
     *  rimuove spazi e duplicati, scarta le voci vuote. */
    fun parse(raw: String): List<String> =
        raw.split(Regex("[,;\\n\\r]+"))
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
}
