/*
 * Counts consecutive transfer failures across call outcomes and warns once the streak reaches the
 * limit. An IVR outcome resets the streak to zero.
 */
package com.mp.nexusautodialer.domain

/**
 * Sentinella sul trasferimento (SIP REFER): conta di fila i `TRANSFER_FALLITO`.
 * Un esito `IVR_…` indica che il trasferimento funziona e azzera il conteggio.
 */
class TransferGuard(private val maxConsecutiveFailures: Int = 3) {
    private var fails = 0

    /** Registra un esito; restituisce un messaggio quando si raggiunge il limite, altrimenti null. */
    fun observe(o: CallOutcome): String? {
        when (o) {
            CallOutcome.TRANSFER_FALLITO -> fails++
            CallOutcome.IVR_OPERATOR, CallOutcome.IVR_ADMIN,
            CallOutcome.IVR_OPERATOR_3, CallOutcome.IVR_OPERATOR_4 -> fails = 0
            else -> {} // gli altri esiti non dicono nulla sul REFER
        }
        // With the default of 3, the third failure in a row triggers the message. It is returned
        // again for every later outcome, because other outcomes leave the count unchanged.
        return if (fails >= maxConsecutiveFailures) "Provider non compatibile: $fails trasferimenti falliti di fila (REFER)"
        else null
    }
}
