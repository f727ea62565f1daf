/*
 * Retry-aware queue of one campaign. next hands out the first waiting item whose retry time has
 * come; report counts the attempt and puts the item back, not before retryDelayMillis, while the
 * outcome is retryable and fewer than maxAttempts attempts were made. An item handed out and not yet
 * reported is held by the caller, not by the queue.
 */
package com.mp.nexusautodialer.domain

/**
 * Coda dei contatti di una campagna con i tentativi.
 *
 * @param maxAttempts tentativi totali per contatto (almeno 1).
 * @param retryDelayMillis attesa minima fra un tentativo e il successivo.
 */
class CampaignQueue(
    contacts: List<Contact>,
    private val maxAttempts: Int,
    private val retryDelayMillis: Long,
) {
    /** Contatti in attesa, nell'ordine in cui vanno provati. */
    private val waiting = ArrayDeque(contacts.map { QueueItem(it) })

    /** Quanti contatti attendono ancora un tentativo. */
    val remaining: Int get() = waiting.size

    /** Il primo contatto pronto a [now], tolto dalla coda; null se nessuno è pronto. */
    fun next(now: Long): QueueItem? {
        val item = waiting.firstOrNull { it.notBeforeMs <= now } ?: return null
        waiting.remove(item)
        return item
    }

    /** Registra l'esito di un tentativo: ritentabile e sotto il limite → torna in coda. */
    fun report(item: QueueItem, outcome: CallOutcome, now: Long) {
        item.attempts += 1
        if (outcome.retryable && item.attempts < maxAttempts) {
            item.notBeforeMs = now + retryDelayMillis
            waiting.addLast(item)
        }
    }

    /** True quando nessun contatto attende più un tentativo. */
    fun isFinished(): Boolean = waiting.isEmpty()

    /** Millisecondi al prossimo contatto pronto (0 se uno è già pronto o la coda è vuota). */
    fun millisUntilNext(now: Long): Long =
        ((waiting.minOfOrNull { it.notBeforeMs } ?: now) - now).coerceAtLeast(0L)
}
