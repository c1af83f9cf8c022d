/*
 * Checks each edge of the quarters in fromDegree: 44 gives 89 / 90 = 0 (N), 45 gives 1 (E), and
 * 360 wraps back to N.
 */
package dev.velberen.compass

import org.junit.Assert.assertEquals
import org.junit.Test

class CardinalTest {
    @Test
    fun eachDirectionCoversTheNinetyDegreesCentredOnIt() {
        val edges = listOf(0, 44, 45, 134, 135, 224, 225, 314, 315, 359, 360)
        assertEquals("NNEESSWWNNN", edges.joinToString("") { Cardinal.fromDegree(it).letter })
    }
}
