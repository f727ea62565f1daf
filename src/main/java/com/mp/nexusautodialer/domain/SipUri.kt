/*
 * Turns a dialled target into a SIP URI using the account's dial prefix and its registrar or
 * domain.
 */
package com.mp.nexusautodialer.domain

/** Costruzione pura dell'URI di destinazione. */
object SipUri {
    fun build(target: String, account: SipAccount): String {
        var t = target.trim()
        if (t.startsWith("sip:", ignoreCase = true) || t.startsWith("sips:", ignoreCase = true)) {
            return t
        }
        if (t.contains('@')) return "sip:$t"
        // For example, +3912 becomes 003912 before the prefix is added; full URIs and user@host
        // targets never reach this step.
        if (account.plusTo00 && t.startsWith("+")) t = "00" + t.substring(1)
        val prefix = account.dialPrefix
        return "sip:$prefix$t@${account.registrarOrDomain}"
    }
}
