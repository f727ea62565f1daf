/*
 * Registers an account by trying each candidate transport in turn. For each one it waits on the
 * client's registration state flow for a terminal OK or FAILED before moving on. The returned
 * report lists which transports were tried.
 */
package com.mp.nexusautodialer.domain

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

/**
 * Registrazione con ripiego: con trasporto AUTO tenta TLS → TCP → UDP (altrimenti solo
 * quello scelto), ciascuno per al più [perAttemptMs], e si ferma al primo esito OK.
 */
object SipRegistrar {

    suspend fun registerWithFallback(
        client: SipClient,
        account: SipAccount,
        perAttemptMs: Long = 10_000,
    ): RegistrationReport {
        val order = when (account.transport) {
            SipTransport.AUTO -> listOf(SipTransport.TLS, SipTransport.TCP, SipTransport.UDP)
            else -> listOf(account.transport)
        }
        val tried = mutableListOf<SipTransport>()
        if (!account.registerEnabled) {
            // Trunk senza registrazione: si usa direttamente il primo trasporto.
            val t = order.first()
            client.register(account.copy(transport = t))
            return RegistrationReport(true, t, listOf(t),
                "Trunk senza registrazione: pronto")
        }
        for (t in order) {
            tried.add(t)
            client.register(account.copy(transport = t))
            // A timeout yields null and is treated like FAILED, so the next transport is tried;
            // for example, under AUTO a TLS attempt that times out after 10 s moves on to TCP.
            val final = withTimeoutOrNull(perAttemptMs) {
                client.registration.first { it == RegState.OK || it == RegState.FAILED }
            }
            if (final == RegState.OK) {
                return RegistrationReport(true, t, tried, "Registrato via $t")
            }
        }
        // Reached only when every transport failed; the report then names them all, e.g.
        // TLS/TCP/UDP.
        client.unregister()
        return RegistrationReport(false, null, tried,
            "Registrazione fallita (provato ${tried.joinToString("/")}): ${client.lastMessage.value}")
    }
}
