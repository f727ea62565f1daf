/*
 * Provides preset setting bundles for an account. Each Profile's apply lambda runs with a
 * SipAccount as receiver and returns a modified copy. The original account is left unchanged, and
 * any field a preset does not name keeps its current value.
 */
package com.mp.nexusautodialer.domain

/**
 * Profili SIP predefiniti: ognuno applica al [SipAccount] un insieme di impostazioni
 * per uno scenario tipico. Credenziali ed endpoint restano intatti.
 */
object SipProfiles {

    data class Profile(
        val name: String,
        val description: String,
        val apply: SipAccount.() -> SipAccount,
    )

    val all: List<Profile> = listOf(
        Profile(
            "Standard (consigliato)",
            "Prova TLS, TCP e UDP in automatico; RFC 2833 + SIP INFO; G.711/G.722/Opus",
        ) {
            copy(
                transport = SipTransport.AUTO,
                registerEnabled = true,
                encryption = SipEncryption.NONE,
                codecs = SipAccount.DEFAULT_CODECS,
                dtmf = DtmfMode.BOTH,
            )
        },
        Profile(
            "Centralino / Asterisk / FreeSWITCH / 3CX",
            "UDP, G.711, DTMF RFC 2833 + INFO, scadenza 120 s",
        ) {
            // Encryption and STUN stay as they were; only transport, registration,
            // expiry, codecs and DTMF are overwritten.
            copy(
                transport = SipTransport.UDP,
                registerEnabled = true,
                expirySec = 120,
                codecs = setOf("PCMU", "PCMA"),
                dtmf = DtmfMode.BOTH,
            )
        },
        Profile(
            "Provider sicuro (TLS + SRTP)",
            "TLS e cifratura audio SRTP obbligatoria",
        ) {
            // Codecs and DTMF mode are not touched here, so they carry over from the account's
            // current values.
            copy(
                transport = SipTransport.TLS,
                registerEnabled = true,
                encryption = SipEncryption.SRTP_REQUIRED,
            )
        },
        Profile(
            "Trunk con autenticazione per IP",
            "Senza registrazione: si chiama direttamente il server",
        ) {
            // With registerEnabled false, SipRegistrar registers once on this transport without
            // waiting for any result.
            copy(
                transport = SipTransport.UDP,
                registerEnabled = false,
                codecs = setOf("PCMU", "PCMA", "G722"),
            )
        },
        Profile(
            "Rete difficile (NAT / 4G / Wi-Fi ospite)",
            "STUN + ICE, keep-alive, TCP/TLS in automatico",
        ) {
            copy(
                transport = SipTransport.AUTO,
                registerEnabled = true,
                stunServer = stunServer.ifBlank { "stun.l.google.com:19302" },
            )
        },
    )
}
