/*
 * Checks isValidGtin on 13-, 12- and 8-digit codes, and its rejection of a changed check digit, a
 * letter or too few digits. Also checks that parsePriceToCents accepts up to two decimals and that
 * formatCents round-trips with it.
 */
package com.torvarix.app.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PricesAndGtinTest {
    @Test
    fun gtinNeedsItsCheckDigit() {
        assertTrue(isValidGtin("4006381333931")) // EAN-13
        assertTrue(isValidGtin("036000291452")) // UPC-A
        assertTrue(isValidGtin("96385074")) // EAN-8
        assertFalse(isValidGtin("4006381333932"))
        assertFalse(isValidGtin("40063813339a1"))
        assertFalse(isValidGtin("4006381"))
    }

    @Test
    fun pricesParseToCentsAndBack() {
        assertEquals(399L, parsePriceToCents("3.99"))
        // The dollar sign and spaces are ignored, and a comma counts as the decimal point.
        assertEquals(399L, parsePriceToCents(" $3,99 "))
        assertEquals(390L, parsePriceToCents("3.9"))
        assertEquals(300L, parsePriceToCents("3"))
        // Three decimals give null rather than a rounded value.
        assertNull(parsePriceToCents("3.999"))
        assertNull(parsePriceToCents("free"))
        assertEquals("0.05", formatCents(5))
        assertEquals(1205L, parsePriceToCents(formatCents(1205)))
    }
}
