package com.mp.nexusautodialer.domain

/** Modalità media-encryption di uno [SipAccount]. */
enum class SipEncryption {
    /** RTP in chiaro. */
    NONE,

    /** SRTP offerto, ma il peer può ancora rispondere non criptato. */
    SRTP_OPTIONAL,

    /** SRTP obbligatorio: mai degradare. */
    SRTP_REQUIRED,
}
