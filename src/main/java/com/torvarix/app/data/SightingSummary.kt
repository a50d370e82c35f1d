/*
 * Holds one sighting record decoded with kotlinx.serialization, mapping snake_case JSON keys onto
 * Kotlin properties.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and store_id are required; missing map fields decode as null or empty strings.
 */
@Serializable
data class SightingSummary(
    val id: Long,
    @SerialName("store_id")
    val storeId: Long,
    @SerialName("store_map_id")
    val storeMapId: Long? = null,
    @SerialName("map_node_id")
    val mapNodeId: String = "",
    val availability: String = "",
)
