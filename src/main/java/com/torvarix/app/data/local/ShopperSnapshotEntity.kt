package com.torvarix.app.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** Locally cached shopping list and route snapshot for one user. */
@Entity(tableName = "shopper_snapshots")
data class ShopperSnapshotEntity(
    @PrimaryKey @ColumnInfo(name = "user_id") val userId: Long,
    @ColumnInfo(name = "active_list_json") val activeListJson: String?,
    @ColumnInfo(name = "route_json") val routeJson: String?,
    @ColumnInfo(name = "updated_at_ms") val updatedAtMs: Long,
)
