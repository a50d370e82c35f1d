package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Asks the server to match a list's entries again against the products of this store.
 */
@Serializable
internal data class EnrichEntriesRequest(
    @SerialName("store_id") val storeId: Long,
)
