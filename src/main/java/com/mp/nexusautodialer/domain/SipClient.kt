package com.mp.nexusautodialer.domain

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Interfaccia di dominio sopra lo stack SIP, usata da [SipCallPlacer]. */
interface SipClient {
    /** Stato di registrazione corrente. */
    val registration: StateFlow<RegState>

    /** Ultimo messaggio del client. Default: stringa vuota. */
    val lastMessage: StateFlow<String>
        get() = MutableStateFlow("")

    /** Registra l'account. */
    fun register(account: SipAccount)

    /** Rimuove la registrazione corrente. */
    fun unregister()

    /** Rilascia il client. */
    fun shutdown()

    /**
     * Chiamate in arrivo: una [SipSession] per ogni chiamata entrante.
     * Default: un canale senza buffer su cui non arriva nulla.
     */
    val incoming: ReceiveChannel<SipSession>
        get() = Channel(Channel.RENDEZVOUS)

    /** Avvia una chiamata SIP verso [uri]; null se la chiamata non è stata avviata. */
    fun startCall(uri: String): SipSession?
}
