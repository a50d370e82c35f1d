/*
 * Serializable bundle in which only list is required when decoding; the other lists, matches and
 * route default to empty or null.
 */
package com.torvarix.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ShoppingListBundleRecord(
    val lists: List<ShoppingListRecord> = emptyList(),
    val list: ShoppingListRecord,
    val matches: List<EntryMatchesRecord> = emptyList(),
    val route: ShoppingRouteRecord? = null,
)
