/*
 * Sealed two-case outcome: a Match carrying a StoreRecord, or the NoStoreHere singleton.
 */
package com.torvarix.app.data

sealed interface ResolveResult {
    data class Match(val store: StoreRecord) : ResolveResult
    data object NoStoreHere : ResolveResult
}
