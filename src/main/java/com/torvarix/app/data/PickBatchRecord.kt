/*
 * Holds one pick batch as a serializable value that carries its store, map, route nodes, path
 * points, lease time, orders, bags and items, with snake_case keys mapped by SerialName.
 */
package com.torvarix.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys with defaults may be absent when decoding, but id, version, status, storeId, storeMapId,
 * startNodeId and handoffNodeId have none, so their absence fails decoding.
 */
@Serializable
data class PickBatchRecord(
    val id: Long,
    val version: Int,
    val status: String,
    @SerialName("store_id") val storeId: Long,
    @SerialName("store_name") val storeName: String = "",
    @SerialName("store_map_id") val storeMapId: Long,
    val floor: String = "Ground",
    @SerialName("start_node_id") val startNodeId: String,
    @SerialName("handoff_node_id") val handoffNodeId: String,
    @SerialName("path_points") val pathPoints: List<StoreMapPoint> = emptyList(),
    @SerialName("lease_expires_at") val leaseExpiresAt: String = "",
    val orders: List<PickBatchOrderRecord> = emptyList(),
    val bags: List<PickBatchBagRecord> = emptyList(),
    val items: List<PickBatchItemRecord> = emptyList(),
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("updated_at") val updatedAt: String = "",
)
