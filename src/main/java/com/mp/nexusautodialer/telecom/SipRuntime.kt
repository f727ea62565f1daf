/*
 * Process-wide registry that creates one SIP client per line id on first request and reuses it.
 */
package com.mp.nexusautodialer.telecom

import android.content.Context
import com.mp.nexusautodialer.domain.SipClient

/**
 * Cached [LinphoneSipClient] per SIP line. "" is the default line.
 */
object SipRuntime {
    private val clients = HashMap<String, SipClient>()

    /**
     * The lock makes getOrPut atomic, so concurrent callers for the same line get the same client.
     */
    @Synchronized
    operator fun get(context: Context, lineId: String = ""): SipClient =
        clients.getOrPut(lineId) { LinphoneSipClient(context.applicationContext) }
}
