/*
 * Holds the contacts a CSV parse kept, plus counts of rejected and duplicate entries.
 */
package com.mp.nexusautodialer.domain

data class CsvParseResult(
    val contacts: List<Contact>,
    val rejected: Int,
    val duplicates: Int,
)
