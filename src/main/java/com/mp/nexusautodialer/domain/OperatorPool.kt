/*
 * Keeps two maps keyed by operator string: the time each operator becomes free, and the time it
 * was last handed out. tryAcquire reserves an operator, release and pause write a future free
 * time, and freeCount reads that same free time. Every method synchronizes on the pool instance,
 * so filtering and reserving cannot interleave between threads.
 */
package com.mp.nexusautodialer.domain

/**
 * Pool di operatori: ogni operatore è una risorsa esclusiva. Una volta acquisito resta occupato fino a
 * [release] (che può prevedere una pausa post-call `afterMs`). Chi chiede il prossimo riceve l'operatore
 * libero meno recentemente usato (rotazione), oppure null se tutti sono occupati. Thread-safe.
 */
class OperatorPool(private val clock: () -> Long = { System.currentTimeMillis() }) {
    /** dest -> istante (ms) in cui l'operatore torna disponibile. */
    private val busyUntil = HashMap<String, Long>()

    /** dest -> ultimo istante di acquisizione (per la rotazione round-robin). */
    private val lastUsed = HashMap<String, Long>()

    @Synchronized
    fun tryAcquire(candidates: List<String>): String? {
        val now = clock()
        // An operator never seen before counts as free and as least recently used (0L), so it is
        // picked first. On a tie, minByOrNull keeps the earliest one in candidate order.
        val chosen = candidates
            .filter { (busyUntil[it] ?: 0L) <= now }
            .minByOrNull { lastUsed[it] ?: 0L }
            ?: return null
        // An operator reserved with MAX_VALUE fails every free check until release or pause
        // overwrites the value.
        busyUntil[chosen] = Long.MAX_VALUE // prenotato finché non rilasciato
        lastUsed[chosen] = now
        return chosen
    }

    /** Rilascia l'operatore, disponibile di nuovo dopo `afterMs` di pausa post-chiamata. */
    @Synchronized
    fun release(dest: String, afterMs: Long = 0L) {
        busyUntil[dest] = clock() + afterMs
    }

    /** Mette in pausa [dest] per `ms` senza acquisirlo. */
    @Synchronized
    fun pause(dest: String, ms: Long) {
        busyUntil[dest] = clock() + ms
    }

    /** Quanti operatori tra quelli indicati sono ora liberi. */
    @Synchronized
    fun freeCount(all: Collection<String>): Int {
        val now = clock()
        return all.distinct().count { (busyUntil[it] ?: 0L) <= now }
    }
}
