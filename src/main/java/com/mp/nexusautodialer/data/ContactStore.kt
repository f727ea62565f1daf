/*
 * Keeps the imported contact list as a text file in internal storage, one normalised number a
 * line, and reads it back in the same order. Each save replaces the whole list.
 */
package com.mp.nexusautodialer.data

import android.content.Context
import com.mp.nexusautodialer.domain.Contact
import java.io.File

/** Lista numeri importata (un numero per riga). */
class ContactStore(context: Context) {

    private val file = File(context.filesDir, "contatti.txt")

    @Synchronized
    fun save(contacts: List<Contact>) {
        file.writeText(contacts.joinToString("") { it.number + "\n" })
    }

    /** Vuota se non è mai stata importata una lista. */
    @Synchronized
    fun load(): List<Contact> =
        if (file.exists()) file.readLines().filter { it.isNotBlank() }.map { Contact(it) } else emptyList()
}
