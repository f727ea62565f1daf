/*
 * Holds one SIP account's settings as an immutable data class whose every field has a default, so
 * an empty instance can be built and filled in later. isComplete requires a domain, and a username
 * and password only while registerEnabled is true. host and registrarOrDomain derive trimmed host
 * strings from the raw fields.
 */
package com.mp.nexusautodialer.domain

/**
 * A SIP account. Everything is optional except the SIP domain, username and password
 * needed to register.
 */
data class SipAccount(
    val domain: String = "",
    val username: String = "",
    /** Auth/login name when it differs from [username]. */
    val authUsername: String = "",
    val password: String = "",
    /** Display name. Optional. */
    val displayName: String = "",

    /** Network options. */
    val transport: SipTransport = SipTransport.AUTO,
    /** Prefix for outbound numbers. */
    val dialPrefix: String = "",
    /** Convert a leading '+' to the '00' international prefix. */
    val plusTo00: Boolean = false,
    /** Registrar host; blank = use [domain]. */
    val registrar: String = "",
    /** Outbound proxy. */
    val outboundProxy: String = "",
    val registerEnabled: Boolean = true,
    /** Registration expiry in seconds. */
    val expirySec: Int = 300,

    /** Media options. */
    val encryption: SipEncryption = SipEncryption.NONE,
    /** STUN server for NAT traversal. */
    val stunServer: String = "",
    val iceEnabled: Boolean = false,
    /** Enabled codecs. */
    val codecs: Set<String> = DEFAULT_CODECS,
    val dtmf: DtmfMode = DtmfMode.BOTH,
) {
    /** Needs at least a domain, plus credentials when registering. */
    fun isComplete(): Boolean =
        domain.isNotBlank() &&
                (username.isNotBlank() || !registerEnabled) &&
                (password.isNotBlank()  || !registerEnabled)

    /**
     * Trims the domain and drops everything from the first ':', so " sip.local:5060" gives
     * "sip.local". A domain with no colon is returned whole.
     */
    val host: String get() = domain.trim().substringBefore(':')
    /**
     * A blank or whitespace-only registrar falls back to the trimmed domain. Any port is kept
     * here, unlike in host.
     */
    val registrarOrDomain: String get() = registrar.trim().ifBlank { domain.trim() }

    companion object {
        /**
         * Default for codecs; every account built without its own codec set shares this read-only
         * set.
         */
        val DEFAULT_CODECS = setOf("PCMU", "PCMA", "G722", "opus")
    }
}
