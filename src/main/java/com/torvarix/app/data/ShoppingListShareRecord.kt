/*
 * Pairs a share's id, URL and expiry with its nested preview, and all of them are required when
 * decoding.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShoppingListShareRecord(
    val id: Long,
    val url: String,
    @SerialName("expires_at") val expiresAt: String,
    val preview: ShoppingListSharePreviewRecord,
)
