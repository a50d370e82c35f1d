/*
 * Holds one shopping route for a list, store and floor as a kotlinx.serialization record that maps
 * snake_case keys onto properties and nests map points and stop records.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if any key without a default is absent. The other keys fall back to their
 * defaults, so a missing segment_entry_ids decodes to an empty list while an explicit null stays
 * null.
 */
@Serializable
data class ShoppingRouteRecord(
    val id: Long,
    @SerialName("shopping_list_id") val shoppingListId: Long,
    @SerialName("store_id") val storeId: Long,
    @SerialName("store_map_id") val storeMapId: Long,
    val floor: String,
    val status: String,
    val partial: Boolean = false,
    @SerialName("entry_cutoff_id") val entryCutoffId: Long = 0,
    @SerialName("segment_entry_ids") val segmentEntryIds: List<Long>? = emptyList(),
    @SerialName("start_point") val startPoint: StoreMapPoint? = null,
    @SerialName("path_points") val pathPoints: List<StoreMapPoint> = emptyList(),
    @SerialName("unresolved_entry_ids")
    @Serializable(with = NullAsEmptyLongListSerializer::class)
    val unresolvedEntryIds: List<Long> = emptyList(),
    @SerialName("distance_m") val distanceM: Double,
    @SerialName("estimated_seconds") val estimatedSeconds: Int,
    val stops: List<RouteStopRecord> = emptyList(),
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("updated_at") val updatedAt: String = ""
)
