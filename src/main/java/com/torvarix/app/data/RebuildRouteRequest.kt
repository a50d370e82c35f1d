/*
 * Serializable body that pairs a floor with a start point, which is serialized under the key
 * start_point.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class RebuildRouteRequest(
    val floor: String,
    @SerialName("start_point")
    val startPoint: StoreMapPoint,
)
