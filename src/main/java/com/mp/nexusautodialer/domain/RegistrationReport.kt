package com.mp.nexusautodialer.domain

/**
 * Esito di un ciclo di registrazione: se è riuscito, su quale trasporto, su quali sono stati
 * provati e un messaggio leggibile.
 */
data class RegistrationReport(
    val ok: Boolean,
    val transportUsed: SipTransport?,
    val tried: List<SipTransport>,
    val message: String,
)
