/*
 * Serializable model pairing a route id, keyed route_id, with its advertisement records.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An absent ads field decodes as an empty list rather than failing.
 */
@Serializable
data class RouteAdvertisementsRecord(
    @SerialName("route_id") val routeId: Long,
    val ads: List<RouteAdvertisementRecord> = emptyList()
)
