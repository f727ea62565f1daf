/*
 * Lists the possible results of one call, each flagged retryable when the attempt may be scheduled
 * again. Only NO_ANSWER, BUSY, FAILED and OPERATORI_OCCUPATI carry true, so every handoff, IVR and
 * transfer result is final.
 */
package com.mp.nexusautodialer.domain

/**
 * Esito di una singola chiamata.
 *
 * @property retryable se true il chiamante può ripianificare il tentativo;
 *   se false l'esito è definitivo per quella sessione.
 */
enum class CallOutcome(val retryable: Boolean) {
    ANSWERED(retryable = false),
    HANDOFF_OK(retryable = false),              // trasferimento operatore riuscito
    HANDOFF_OPERATOR_UNAVAILABLE(retryable = false), // operatore non disponibile
    CONFERENZA_FALLITA(retryable = false),      // conferenza non riuscita
    NO_ANSWER(retryable = true),
    BUSY(retryable = true),
    /** Errore tecnico generico. Ritentabile. */
    FAILED(retryable = true),
    REJECTED(retryable = false),       // rifiuto — NON ritentare
    CANCELLED(retryable = false),      // chiamata interrotta
    // --- Esiti del menu IVR ---
    /** Richiesta di parlare con un operatore dal menu IVR. Finale NON ritentabile. */
    IVR_OPERATOR(retryable = false),
    IVR_ADMIN(retryable = false),
    /** Tasto 3 del menu IVR. Esito distinto da IVR_OPERATOR e da IVR_ADMIN. */
    IVR_OPERATOR_3(retryable = false),
    /** Tasto 4 del menu IVR. Esito distinto da IVR_OPERATOR. */
    IVR_OPERATOR_4(retryable = false),
    /**
     * A call that reached the IVR menu is final even when no key was pressed or the line dropped.
     */
    IVR_NO_INPUT(retryable = false),
    IVR_HANGUP(retryable = false),
    /** Trasferimento non riuscito. NON ritentabile. */
    TRANSFER_FALLITO(retryable = false),
    OPERATORI_OCCUPATI(retryable = true)
}
