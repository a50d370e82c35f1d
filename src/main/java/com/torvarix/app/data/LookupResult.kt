package com.torvarix.app.data

/**
 * Outcome of looking up a scanned code: either a known product or nothing.
 */
sealed interface LookupResult {
    /** Barcode resolved to a product. */
    data class Known(val product: ProductRecord) : LookupResult

    /** Barcode not in the catalog. */
    data object Unknown : LookupResult
}
