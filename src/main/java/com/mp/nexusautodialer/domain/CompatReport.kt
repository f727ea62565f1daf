/*
 * The result of a SIP compatibility test: one flag per step reached, a readable message, and
 * whether the REFER step counts toward passing.
 */
package com.mp.nexusautodialer.domain

data class CompatReport(
    val registered: Boolean,
    val answered: Boolean,
    val dtmfOk: Boolean,
    val referOk: Boolean,
    val message: String,
    /** false quando gli operatori si collegano col ponte: il REFER non serve. */
    val referRequired: Boolean = true,
) {
    /** Provider compatibile: registrazione, risposta e tasto OK, e REFER OK se richiesto. */
    val passed: Boolean
        get() = registered && answered && dtmfOk && (referOk || !referRequired)
}
