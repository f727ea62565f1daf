package com.mp.nexusautodialer.domain

/**
 * Astrazione del "component motore che piazza una singola chiamata".
 */
interface CallPlacer {
    /**
     * Overload coi callback di FASE: [phases] riporta la fase strutturata
     * (vedi [PhaseSink]). L'implementazione predefinita ignora [phases] e
     * delega all'overload a 2 argomenti.
     */
    suspend fun place(contact: Contact, config: DialerConfig, phases: PhaseSink): CallResult =
        place(contact, config)

    /**
     * Piazza una chiamata per il contact e ne ritorna l'outcome.
     */
    suspend fun place(contact: Contact, config: DialerConfig): CallResult
}
