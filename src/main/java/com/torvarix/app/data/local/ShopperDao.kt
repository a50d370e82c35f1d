package com.torvarix.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface ShopperDao {
    /**
     * Runs in one transaction so the snapshot and the rows loaded with it reflect the same state.
     */
    @Transaction
    @Query("SELECT * FROM shopper_snapshot WHERE userId = :userId LIMIT 1")
    fun observeSnapshot(userId: Long): Flow<ShopperSnapshotWithStops?>

    @Query("SELECT * FROM shopper_snapshot WHERE userId = :userId LIMIT 1")
    suspend fun snapshot(userId: Long): ShopperSnapshotEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSnapshot(snapshot: ShopperSnapshotEntity)

    @Query("DELETE FROM shopper_snapshot WHERE userId = :userId")
    suspend fun deleteSnapshot(userId: Long)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRouteStops(stops: List<RouteStopStateEntity>)

    @Query("DELETE FROM route_stop_state WHERE userId = :userId")
    suspend fun deleteRouteStops(userId: Long)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMutation(mutation: ShopperMutationEntity)

    @Query("DELETE FROM shopper_mutation WHERE mutationId = :mutationId")
    suspend fun deleteMutation(mutationId: String)

    @Query("DELETE FROM shopper_mutation WHERE userId = :userId")
    suspend fun deleteMutations(userId: Long)

    @Query(
        """
        SELECT * FROM shopper_mutation
        WHERE userId = :userId AND status IN ('pending', 'retryable')
        ORDER BY createdAtMs ASC
        LIMIT 1
        """
    )
    /**
     * Oldest first, so mutations replay in creation order. Equal createdAtMs values have no
     * defined order.
     */
    suspend fun nextPendingMutation(userId: Long): ShopperMutationEntity?

    @Query("SELECT MAX(createdAtMs) FROM shopper_mutation WHERE userId = :userId")
    suspend fun latestMutationCreatedAt(userId: Long): Long?

    @Query("SELECT * FROM shopper_mutation WHERE userId = :userId ORDER BY createdAtMs ASC")
    suspend fun overlayMutations(userId: Long): List<ShopperMutationEntity>

    @Query(
        """
        UPDATE shopper_mutation
        SET status = 'in_flight',
            attemptCount = attemptCount + 1,
            lastAttemptedAtMs = :attemptedAtMs
        WHERE mutationId = :mutationId AND status IN ('pending', 'retryable')
        """
    )
    /**
     * Returns the rows changed: 1 if this call claimed the mutation, 0 if its status had already
     * left pending or retryable.
     */
    suspend fun markInFlight(mutationId: String, attemptedAtMs: Long): Int

    @Transaction
    suspend fun claimNextMutation(userId: Long, attemptedAtMs: Long): ShopperMutationEntity? {
        val mutation = nextPendingMutation(userId) ?: return null
        // A zero count means another caller claimed it between the select and the update, so this
        // caller gets null.
        return if (markInFlight(mutation.mutationId, attemptedAtMs) == 1) {
            mutation.copy(
                status = "in_flight",
                lastAttemptedAtMs = attemptedAtMs,
            )
        } else {
            null
        }
    }


    @Query(
        """
        UPDATE shopper_mutation
        SET status = 'retryable', lastAttemptedAtMs = :attemptedAtMs, lastError = :error
        WHERE mutationId = :mutationId
        """
    )
    suspend fun markRetryable(mutationId: String, attemptedAtMs: Long, error: String?)


    @Query(
        """
        UPDATE shopper_mutation
        SET status = 'authentication_required',
            lastAttemptedAtMs = :attemptedAtMs,
            lastError = :error
        WHERE mutationId = :mutationId
        """
    )
    suspend fun markAuthenticationRequired(
        mutationId: String,
        attemptedAtMs: Long,
        error: String?,
    )

    /**
     * This also takes in-flight rows. COALESCE keeps lastAttemptedAtMs non-null, using 0 for rows
     * never attempted.
     */
    @Query(
        """
        UPDATE shopper_mutation
        SET status = 'authentication_required',
            lastError = :error,
            lastAttemptedAtMs = COALESCE(lastAttemptedAtMs, 0)
        WHERE userId = :userId AND status IN ('pending', 'retryable', 'in_flight')
        """
    )
    suspend fun markAllAuthenticationRequired(userId: Long, error: String?)

    @Query(
        """
        UPDATE shopper_mutation
        SET status = 'pending', lastError = NULL
        WHERE userId = :userId AND status = 'authentication_required'
        """
    )
    /**
     * attemptCount is not reset.
     */
    suspend fun resumeAuthenticationRequiredMutations(userId: Long)

    @Query(
        """
        UPDATE shopper_mutation
        SET status = 'retryable'
        WHERE userId = :userId AND status = 'in_flight'
        """
    )
    /**
     * nextPendingMutation never selects in_flight rows, so any left in that state stay stuck until
     * they are recovered here.
     */
    suspend fun recoverInFlightMutations(userId: Long)

    @Query(
        """
        UPDATE shopper_mutation
        SET status = 'rejected', lastAttemptedAtMs = :attemptedAtMs, lastError = :error
        WHERE mutationId = :mutationId
        """
    )
    suspend fun markRejected(mutationId: String, attemptedAtMs: Long, error: String?)

    @Query("DELETE FROM shopper_mutation WHERE userId = :userId AND status = 'rejected'")
    suspend fun deleteRejectedMutations(userId: Long)

    /**
     * Removes unsent list mutations for this key and route_stop mutations whose key starts with
     * it. Rejected rows are kept.
     */
    @Query(
        """
        DELETE FROM shopper_mutation
        WHERE userId = :userId
          AND status IN ('pending', 'retryable', 'in_flight')
          AND (
              (entityType = 'list' AND entityKey = :entityKey)
              OR (
                  entityType = 'route_stop'
                  AND entityKey LIKE :entityKey || '\n%' ESCAPE '\'
              )
          )
        """
    )
    suspend fun supersedeMutations(userId: Long, entityKey: String)

    /**
     * Matches the JSON text exactly, so this depends on changesJson being serialized with no
     * whitespace around the colon.
     */
    @Query(
        """
        DELETE FROM shopper_mutation
        WHERE userId = :userId
          AND status IN ('pending', 'rejected')
          AND entityType = 'list'
          AND changesJson LIKE '%"status":"closed"%'
        """
    )
    suspend fun deleteSupersededMutations(userId: Long)

    @Transaction
    suspend fun replaceSnapshot(snapshot: ShopperSnapshotEntity, stops: List<RouteStopStateEntity>) {
        // Clears every stop for the user first, since the key includes routeId and stops from a
        // previous route would otherwise remain.
        deleteRouteStops(snapshot.userId)
        upsertSnapshot(snapshot)
        if (stops.isNotEmpty()) upsertRouteStops(stops)
    }

    @Transaction
    suspend fun clearUser(userId: Long) {
        // Queued mutations are dropped too. Nothing for this user survives.
        deleteMutations(userId)
        deleteRouteStops(userId)
        deleteSnapshot(userId)
    }
}
