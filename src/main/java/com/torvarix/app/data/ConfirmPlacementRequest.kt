/*
 * Serializable request carrying a presence flag plus optional map coordinates and node id.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let decoded JSON omit the coordinates and node id.
 */
@Serializable
data class ConfirmPlacementRequest(
    val present: Boolean,
    @SerialName("map_x_m") val mapXm: Double? = null,
    @SerialName("map_y_m") val mapYm: Double? = null,
    @SerialName("map_node_id") val mapNodeId: String = "",
)
