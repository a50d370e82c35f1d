package com.torvarix.app.data.local

import androidx.room.Entity

/**
 * One row per user, route and stop; REPLACE upserts overwrite by this key.
 */
@Entity(tableName = "route_stop_state", primaryKeys = ["userId", "routeId", "stopId"])
data class RouteStopStateEntity(
    val userId: Long,
    val routeId: Long,
    val stopId: Long,
    val shoppingListEntryId: Long,
    val position: Int,
    val status: String,
    val updatedAtMs: Long,
)
