/*
 * Builds the spoken opening sentence by adding an optional caller clause and an optional reason
 * clause to a fixed greeting. It then adds a full stop and, by default, the DTMF menu.
 */
package com.mp.nexusautodialer.domain

/**
 * Compone il messaggio di apertura: chi chiama e perché. Se [includeMenu] è true aggiunge il menu
 * DTMF "1 operatore / 2 amministrazione".
 */
object MessageComposer {
    fun compose(company: String, topic: String, includeMenu: Boolean = true): String {
        val who = company.trim()
        // Trailing punctuation is stripped so that the full stop added later never doubles:
        // "Avviso!!" becomes "…: Avviso."
        val why = topic.trim().trimEnd('.', '!', '?')
        val sb = StringBuilder("Buongiorno, la chiamiamo")
        if (who.isNotEmpty()) sb.append(" da parte di $who")
        if (why.isNotEmpty()) sb.append(" per comunicarle: $why")
        sb.append(".")
        if (includeMenu) sb.append(" Per parlare con un operatore prema 1. Per parlare con l'amministrazione prema 2.")
        return sb.toString()
    }
}
