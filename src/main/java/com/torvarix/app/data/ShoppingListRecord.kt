/*
 * Models one shopping list tied to a store for kotlinx.serialization, mapping the snake_case keys
 * to camelCase properties.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Entries and both timestamps may be absent from the input and then decode as empty.
 */
@Serializable
data class ShoppingListRecord(
    val id: Long,
    @SerialName("store_id") val storeId: Long,
    val name: String,
    val status: String,
    val entries: List<ShoppingListEntryRecord> = emptyList(),
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("updated_at") val updatedAt: String = "",
)
