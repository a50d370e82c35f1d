package com.torvarix.app.util

import kotlin.math.abs

/** A shelf or typed price: an optional "$", whole units, and up to two decimals after "." or ",". */
private val PRICE_TEXT = Regex("""\$?\s*(\d+)(?:[.,](\d{1,2}))?""")

/** Cents as the plain amount a price field holds, e.g. 399 gives "3.99"; no currency. */
fun formatCents(cents: Long): String {
    val sign = if (cents < 0) "-" else ""
    val amount = abs(cents)
    return "$sign${amount / 100}.${(amount % 100).toString().padStart(2, '0')}"
}

/** "3.99", "$3,99", "3.9" and "3" give 399, 399, 390 and 300 cents; anything else gives null. */
fun parsePriceToCents(text: String): Long? {
    val match = PRICE_TEXT.matchEntire(text.trim()) ?: return null
    val whole = match.groupValues[1].toLongOrNull() ?: return null
    val fraction = match.groupValues[2].padEnd(2, '0').toLong()
    return whole * 100 + fraction
}
