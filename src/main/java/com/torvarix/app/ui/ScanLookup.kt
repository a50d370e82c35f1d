package com.torvarix.app.ui

/**
 * Result of looking up a scanned code.
 */
sealed interface ScanLookup {
    data class Known(val name: String) : ScanLookup

    data object NewProduct : ScanLookup

    data object None : ScanLookup
}
