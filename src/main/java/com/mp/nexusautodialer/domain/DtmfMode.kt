package com.mp.nexusautodialer.domain

/** How a keypad digit is signalled on the call. */
enum class DtmfMode { 

    /**  Send via both RFC2833 and SIP INFO. */
    BOTH,
    /** RFC 2833 telephone-event in the RTP audio stream. */
    RFC2833,
    /**  SIP INFO request with DTMF method -- sip-level signaling. */
    INFO,
    
}
