/*
 * Stores one Room row per stop of a user's route, with its list entry, position, status and update
 * time.
 */
package com.torvarix.app.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * The composite primary key makes a REPLACE upsert overwrite an existing stop's row; user_id leads
 * the key and both indices.
 */
@Entity(
    tableName = "route_stop_states",
    primaryKeys = ["user_id", "route_id", "stop_id"],
    indices = [
        Index(value = ["user_id", "route_id"]),
        Index(value = ["user_id", "shopping_list_entry_id"]),
    ],
)
data class RouteStopStateEntity(
    @ColumnInfo(name = "user_id") val userId: Long,
    @ColumnInfo(name = "route_id") val routeId: Long,
    @ColumnInfo(name = "stop_id") val stopId: Long,
    @ColumnInfo(name = "shopping_list_entry_id") val shoppingListEntryId: Long,
    val position: Int,
    val status: String,
    @ColumnInfo(name = "updated_at_ms") val updatedAtMs: Long,
)
