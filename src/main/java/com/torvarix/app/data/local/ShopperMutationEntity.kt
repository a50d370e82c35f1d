package com.torvarix.app.data.local

/**
 * kind and state are plain strings, matching the constants in ShopperMutationKind and
 * ShopperMutationState.
 */
data class ShopperMutationEntity(
    val mutationId: String,
    val userId: Long,
    val kind: String,
    val entityKey: String,
    val listId: Long,
    val routeId: Long?,
    val stopId: Long?,
    val entryId: Long,
    val targetValue: String,
    val previousStopStatus: String?,
    val previousEntryCompleted: Boolean,
    val previousCompletedAt: String?,
    val state: String,
    val attemptCount: Int,
    val createdAtMs: Long,
    val lastAttemptAtMs: Long?,
    val lastError: String?,
)
