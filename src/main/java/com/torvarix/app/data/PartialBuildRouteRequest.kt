package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body for a partial route build: the entry IDs on a floor and the route to append to.
 */
@Serializable
data class PartialBuildRouteRequest(
    val floor: String,
    @SerialName("entry_ids") val entryIds: List<Long>,
    @SerialName("append_route_id") val appendRouteId: Long,
)
