/*
 * Defines the Room table shopper_outbox, with one row per queued shopper mutation keyed by a
 * string mutation_id; kind and state are plain strings, and nullable fields such as route, stop
 * and last error default to null.
 */
package com.torvarix.app.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Both composite indexes lead with user_id; the first then orders rows by state and creation time,
 * and the second narrows to one entity_key and state.
 */
@Entity(
    tableName = "shopper_outbox",
    indices = [
        Index(value = ["user_id", "state", "created_at_ms"]),
        Index(value = ["user_id", "entity_key", "state"]),
    ],
)
data class ShopperMutationEntity(
    @PrimaryKey @ColumnInfo(name = "mutation_id") val mutationId: String,
    @ColumnInfo(name = "user_id") val userId: Long,
    val kind: String,
    @ColumnInfo(name = "entity_key") val entityKey: String,
    @ColumnInfo(name = "list_id") val listId: Long,
    @ColumnInfo(name = "route_id") val routeId: Long? = null,
    @ColumnInfo(name = "stop_id") val stopId: Long? = null,
    @ColumnInfo(name = "entry_id") val entryId: Long,
    @ColumnInfo(name = "target_value") val targetValue: String,
    @ColumnInfo(name = "previous_stop_status") val previousStopStatus: String? = null,
    @ColumnInfo(name = "previous_entry_completed") val previousEntryCompleted: Boolean = false,
    @ColumnInfo(name = "previous_completed_at") val previousCompletedAt: String? = null,
    val state: String,
    @ColumnInfo(name = "attempt_count") val attemptCount: Int = 0,
    @ColumnInfo(name = "created_at_ms") val createdAtMs: Long,
    @ColumnInfo(name = "last_attempt_at_ms") val lastAttemptAtMs: Long? = null,
    @ColumnInfo(name = "last_error") val lastError: String? = null,
)
