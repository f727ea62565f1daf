package com.mp.nexusautodialer.domain

/**
 * Impronta di compatibilità dell'account: i campi rilevanti uniti da `|`.
 * La password non è inclusa.
 */
fun SipAccount.compatFingerprint(): String =
    listOf(
        host, username, registrar, outboundProxy, dtmf.name, encryption.name,
        registerEnabled,
    ).joinToString("|")
