/*
 * Serializable request body for creating a named list attached to one store.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateListRequest(
    @SerialName("store_id") val storeId: Long,
    val name: String,
)
