/*
 * Holds a shared shopping list's preview (name, store, entries and expiry), mapped from snake_case
 * JSON keys.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON that lacks entries or expires_at still decodes, using an empty list and an empty string.
 */
@Serializable
data class ShoppingListSharePreviewRecord(
    @SerialName("list_name") val listName: String,
    @SerialName("store_id") val storeId: Long,
    @SerialName("store_name") val storeName: String,
    val entries: List<ShoppingListShareEntryRecord> = emptyList(),
    @SerialName("expires_at") val expiresAt: String = "",
)
