/*
 * Reads numbers from the text of a CSV or TXT file: one number a row, or one column of a table
 * separated by ';', tab or ','. A header row naming the phone column picks that column; otherwise
 * the first cell of a row that is a valid number is taken. Every number goes through
 * PhoneNumbers.normalize; rows without one are rejected, repeats are counted as duplicates.
 */
package com.mp.nexusautodialer.domain

/** Import della lista numeri da CSV/TXT. */
object CsvContacts {
    /** Intestazioni riconosciute per la colonna del numero. */
    private val PHONE_HEADERS = setOf(
        "numero", "telefono", "cellulare", "cell", "tel", "phone", "number", "mobile",
    )

    fun parse(text: String): CsvParseResult {
        val rows = text.removePrefix("\uFEFF").lines().map { it.trim() }.filter { it.isNotEmpty() }
        if (rows.isEmpty()) return CsvParseResult(emptyList(), 0, 0)
        val sep = listOf(';', '\t', ',').firstOrNull { c -> rows.any { c in it } }
        fun cells(row: String) =
            (if (sep == null) listOf(row) else row.split(sep)).map { it.trim().trim('"').trim() }

        // A first row with no valid number is a header; a named phone column is then used.
        val first = cells(rows[0])
        val header = first.none { PhoneNumbers.normalize(it) != null }
        val column = if (header) first.indexOfFirst { it.lowercase() in PHONE_HEADERS } else -1

        val seen = LinkedHashSet<String>()
        var rejected = 0
        var duplicates = 0
        for (row in if (header) rows.drop(1) else rows) {
            val c = cells(row)
            val number = if (column >= 0) c.getOrNull(column)?.let(PhoneNumbers::normalize)
                else c.firstNotNullOfOrNull(PhoneNumbers::normalize)
            when {
                number == null -> rejected++
                !seen.add(number) -> duplicates++
            }
        }
        return CsvParseResult(seen.map { Contact(it) }, rejected, duplicates)
    }
}
