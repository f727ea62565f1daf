/*
 * Checks that OutcomeCsv.line writes an OutcomeEntry as one row: epoch 0 becomes an ISO UTC
 * instant, a note starting with = gets an apostrophe, and inner quotes are doubled in a quoted
 * cell; the sim value "-5" is left as it is.
 */
package com.mp.nexusautodialer.domain

import org.junit.Assert.assertEquals
import org.junit.Test

class OutcomeCsvTest {
    @Test
    fun `an outcome becomes one csv row with formulas neutralised and cells quoted`() {
        val e = OutcomeEntry(timestampMs = 0, number = "+390551234567", attempt = 2, outcome = "ANSWERED",
            ringSec = 4, talkSec = 30, sim = "-5", note = "=HYPERLINK(\"x\"), ok")
        assertEquals("1970-01-01T00:00:00Z,+390551234567,2,ANSWERED,4,30,-5,\"'=HYPERLINK(\"\"x\"\"), ok\"",
            OutcomeCsv.line(e))
        // An empty note still gives as many cells as the header has names, so the trailing empty
        // cell is kept.
        assertEquals(OutcomeCsv.HEADER.split(",").size, OutcomeCsv.line(e.copy(note = "")).split(",").size)
    }
}
