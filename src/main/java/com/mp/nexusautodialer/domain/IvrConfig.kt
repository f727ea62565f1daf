package com.mp.nexusautodialer.domain

/**
 * Configurazione lineare dell'IVR.
 */
data class IvrConfig(
    /** Voci di menu ammesse (cifra -> destinazione). */
    val menu: List<IvrTarget>,
    val menuTimeoutSec: Int = 8,
    /** Numero massimo di ripetizioni del menu prima del goodbye. */
    val maxMenuRepeats: Int = 2,
    val hasGreeting: Boolean = true,
    val hasGoodbye: Boolean = true,
    /** true se e' disponibile il prompt "in attesa". */
    val hasBusyPrompt: Boolean = false
)
