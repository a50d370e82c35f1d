/*
 * Serializable presence record whose store_id and expires_at are both optional and decode to null
 * when absent.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HuntPresenceRecord(
    @SerialName("store_id") val storeId: Long? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
)
