/*
 * Caches each user's shopping snapshot and route stops, and keeps an outbox of mutations waiting
 * to sync. Outbox rows move between states: a pending row is claimed into in_flight, then returns
 * to pending on retry or moves to authentication_required, rejected or superseded. Only pending
 * rows can be claimed, oldest first. deleteMutation removes a row once it is no longer needed.
 * claimNextMutation, replaceSnapshot and clearUser each run several statements in one transaction.
 */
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
     * Room re-emits whenever the tables it reads change, and emits null while the user has no
     * snapshot row.
     */
    @Transaction
    @Query("SELECT * FROM shopper_snapshots WHERE user_id = :userId")
    fun observeSnapshot(userId: Long): Flow<ShopperSnapshotWithStops?>

    /**
     * One-shot read of the snapshot row alone, without its stops.
     */
    @Query("SELECT * FROM shopper_snapshots WHERE user_id = :userId")
    suspend fun snapshot(userId: Long): ShopperSnapshotEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSnapshot(snapshot: ShopperSnapshotEntity)

    @Query("DELETE FROM shopper_snapshots WHERE user_id = :userId")
    suspend fun deleteSnapshot(userId: Long)

    /**
     * REPLACE overwrites any stop whose user, route and stop ids match an existing row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRouteStops(stops: List<RouteStopStateEntity>)

    @Query("DELETE FROM route_stop_states WHERE user_id = :userId")
    suspend fun deleteRouteStops(userId: Long)

    /**
     * ABORT makes a conflicting insert throw instead of overwriting the existing outbox row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertMutation(mutation: ShopperMutationEntity)

    @Query("DELETE FROM shopper_outbox WHERE mutation_id = :mutationId")
    suspend fun deleteMutation(mutationId: String)

    @Query("DELETE FROM shopper_outbox WHERE user_id = :userId")
    suspend fun deleteMutations(userId: Long)

    @Query(
        """
        SELECT * FROM shopper_outbox
        WHERE user_id = :userId AND state = 'pending'
        ORDER BY created_at_ms, mutation_id
        LIMIT 1
        """
    )
    /**
     * Oldest first, so mutations replay in creation order. Equal created_at_ms values are ordered
     * by mutation_id.
     */
    suspend fun nextPendingMutation(userId: Long): ShopperMutationEntity?

    @Query("SELECT MAX(created_at_ms) FROM shopper_outbox WHERE user_id = :userId")
    suspend fun latestMutationCreatedAt(userId: Long): Long?

    @Query(
        """
        SELECT * FROM shopper_outbox
        WHERE user_id = :userId
          AND state IN ('pending', 'in_flight', 'authentication_required')
        ORDER BY created_at_ms, mutation_id
        """
    )
    /**
     * Returns rows in pending, in_flight or authentication_required state, in the same order as
     * claims, so that rejected and superseded rows drop out.
     */
    suspend fun overlayMutations(userId: Long): List<ShopperMutationEntity>

    @Query(
        """
        UPDATE shopper_outbox
        SET state = 'in_flight', last_attempt_at_ms = :attemptedAtMs
        WHERE mutation_id = :mutationId AND state = 'pending'
        """
    )
    /**
     * Returns the rows changed: 1 if this call claimed the mutation, 0 if its state had already
     * left pending.
     */
    suspend fun markInFlight(mutationId: String, attemptedAtMs: Long): Int

    /**
     * The read and the guarded update run in one transaction, so the returned copy reflects the
     * row's new state without a second read. Null means either that nothing is pending or that the
     * claim found the row already moved.
     */
    @Transaction
    suspend fun claimNextMutation(userId: Long, attemptedAtMs: Long): ShopperMutationEntity? {
        val mutation = nextPendingMutation(userId) ?: return null
        return if (markInFlight(mutation.mutationId, attemptedAtMs) == 1) {
            mutation.copy(
                state = "in_flight",
                lastAttemptAtMs = attemptedAtMs,
            )
        } else {
            null
        }
    }


    @Query(
        """
        UPDATE shopper_outbox
        SET state = 'pending', attempt_count = attempt_count + 1,
            last_attempt_at_ms = :attemptedAtMs, last_error = :error
        WHERE mutation_id = :mutationId
        """
    )
    /**
     * Returns the row to pending and counts the attempt, so attempt_count 2 becomes 3. Because
     * created_at_ms is unchanged, the next claim picks this row again before newer ones.
     */
    suspend fun markRetryable(mutationId: String, attemptedAtMs: Long, error: String)


    @Query(
        """
        UPDATE shopper_outbox
        SET state = 'authentication_required', attempt_count = attempt_count + 1,
            last_attempt_at_ms = :attemptedAtMs, last_error = :error
        WHERE mutation_id = :mutationId
        """
    )
    /**
     * Claims skip the row after this, but overlayMutations still includes it until
     * resumeAuthenticationRequiredMutations returns it to pending.
     */
    suspend fun markAuthenticationRequired(
        mutationId: String,
        attemptedAtMs: Long,
        error: String,
    )

    /**
     * This also takes in-flight rows. attempt_count and last_attempt_at_ms stay unchanged.
     */
    @Query(
        """
        UPDATE shopper_outbox
        SET state = 'authentication_required', last_error = :error
        WHERE user_id = :userId AND state IN ('pending', 'in_flight')
        """
    )
    /**
     * Afterwards claimNextMutation finds nothing for this user until the rows are resumed.
     */
    suspend fun markAllAuthenticationRequired(userId: Long, error: String)

    @Query(
        """
        UPDATE shopper_outbox
        SET state = 'pending', last_error = NULL
        WHERE user_id = :userId AND state = 'authentication_required'
        """
    )
    /**
     * attempt_count is not reset.
     */
    suspend fun resumeAuthenticationRequiredMutations(userId: Long)

    /**
     * Puts rows left in_flight back to pending so they can be claimed again. attempt_count is
     * unchanged.
     */
    @Query(
        """
        UPDATE shopper_outbox
        SET state = 'pending'
        WHERE user_id = :userId AND state = 'in_flight'
        """
    )
    suspend fun recoverInFlightMutations(userId: Long)

    @Query(
        """
        UPDATE shopper_outbox
        SET state = 'rejected', attempt_count = attempt_count + 1,
            last_attempt_at_ms = :attemptedAtMs, last_error = :error
        WHERE mutation_id = :mutationId
        """
    )
    /**
     * Rejected rows are never claimed and are excluded from overlayMutations. They stay until
     * deleted or superseded.
     */
    suspend fun markRejected(mutationId: String, attemptedAtMs: Long, error: String)

    @Query("DELETE FROM shopper_outbox WHERE user_id = :userId AND state = 'rejected'")
    suspend fun deleteRejectedMutations(userId: Long)

    /**
     * Marks every earlier mutation for this entity key superseded, rejected ones included, so a
     * newer change also retires an earlier rejection.
     */
    @Query(
        """
        UPDATE shopper_outbox
        SET state = 'superseded'
        WHERE user_id = :userId AND entity_key = :entityKey
          AND state IN ('pending', 'in_flight', 'authentication_required', 'rejected')
        """
    )
    /**
     * Superseded rows are then excluded from claims and overlays until deleteSupersededMutations
     * removes them.
     */
    suspend fun supersedeMutations(userId: Long, entityKey: String)

    @Query("DELETE FROM shopper_outbox WHERE user_id = :userId AND state = 'superseded'")
    suspend fun deleteSupersededMutations(userId: Long)

    /**
     * Deleting the stops first keeps stops missing from the new list from surviving the replace.
     * The transaction keeps observers from seeing the new snapshot with old or missing stops. An
     * empty list leaves the user with no stops.
     */
    @Transaction
    suspend fun replaceSnapshot(snapshot: ShopperSnapshotEntity, stops: List<RouteStopStateEntity>) {
        deleteRouteStops(snapshot.userId)
        upsertSnapshot(snapshot)
        if (stops.isNotEmpty()) upsertRouteStops(stops)
    }

    @Transaction
    suspend fun clearUser(userId: Long) {
        deleteMutations(userId)
        deleteRouteStops(userId)
        deleteSnapshot(userId)
    }
}
