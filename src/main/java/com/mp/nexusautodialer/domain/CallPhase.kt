/*
 * Lists the stages a call moves through, from queueing and dialing through the voice menu and
 * operator transfer to its end, each paired with a readable Italian label.
 */
package com.mp.nexusautodialer.domain

/**
 * Fase corrente di una chiamata, con un'etichetta leggibile.
 */
enum class CallPhase(val label: String) {
    QUEUED("In coda"),
    DIALING("Composizione"),
    RINGING("Squillo"),
    ANSWERED("Risposta"),
    PLAYING_GREETING("Saluto"),
    PLAYING_MENU("Menu vocale"),
    WAITING_DIGIT("Attesa tasto"),
    TRANSFERRING("Trasferimento"),
    PLAYING_GOODBYE("Congedo"),
    HOLD_FOR_OPERATOR("Cliente in attesa"),
    CONFERENCING("Conferenza"),
    TALKING("In conversazione"),
    ENDED("Terminata")
}
