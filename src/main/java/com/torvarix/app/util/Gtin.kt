package com.torvarix.app.util

/** GTIN-8, GTIN-12 (UPC-A), GTIN-13 (EAN-13) and GTIN-14. */
private val GTIN_LENGTHS = setOf(8, 12, 13, 14)

/**
 * True for an all-digit GTIN whose last digit is its GS1 check digit: from the digit left of it,
 * digits are weighted 3, 1, 3, 1 … and the check digit brings the sum up to a multiple of 10.
 */
fun isValidGtin(code: String): Boolean {
    if (code.length !in GTIN_LENGTHS || code.any { it !in '0'..'9' }) return false
    val sum = code.dropLast(1).reversed().withIndex().sumOf { (index, digit) ->
        (digit - '0') * if (index % 2 == 0) 3 else 1
    }
    return (10 - sum % 10) % 10 == code.last() - '0'
}
