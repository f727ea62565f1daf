/*
 * Checks that CsvContacts.parse reads a semicolon file with a byte order mark and a header by its
 * phone column, and also a plain list with one number a row. Each case checks the kept contacts
 * and the counts of rejected and duplicate rows.
 */
package com.mp.nexusautodialer.domain

import org.junit.Assert.assertEquals
import org.junit.Test

class CsvContactsTest {
    @Test
    fun `csv import takes the phone column normalised and counts bad and repeated rows`() {
        val csv = "\uFEFFnome;telefono;citta\n" +
            "Mario;0039 333 123 4567;Roma\n" +
            "Anna;\"(02) 123-4567\";Milano\n" +
            "Luca;non so;Torino\n" +
            "Rita;+393331234567;Napoli\n"
        val r = CsvContacts.parse(csv)
        // Mario's 0039 prefix becomes +39, so Rita's row counts as the duplicate. The quoted
        // Milano number loses its brackets, space and dash, and "non so" is the one rejected row.
        assertEquals(listOf(Contact("+393331234567"), Contact("021234567")), r.contacts)
        assertEquals(1, r.rejected)
        assertEquals(1, r.duplicates)
    }

    @Test
    fun `txt import reads one number a row and rejects the rest`() {
        val r = CsvContacts.parse("3331234567\n\n12345\n+39 06 1234567\nabc\n")
        assertEquals(listOf(Contact("3331234567"), Contact("+39061234567")), r.contacts)
        // Three rows give no contact but only two count as rejected, so one of them is skipped
        // without being counted.
        assertEquals(2, r.rejected)
        assertEquals(0, r.duplicates)
    }
}
