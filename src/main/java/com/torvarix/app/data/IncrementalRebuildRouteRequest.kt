/*
 * Serializable request, with snake_case JSON keys, to rebuild a route on one floor from a start
 * point.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IncrementalRebuildRouteRequest(
    val floor: String,
    @SerialName("start_point") val startPoint: StoreMapPoint,
    @SerialName("entry_ids") val entryIds: List<Long>,
    @SerialName("append_route_id") val appendRouteId: Long,
)
