/*
 * Stores and reads one user's shopping state in a Room database: a single snapshot row, the route
 * stop rows, and an outbox of pending changes whose `state` column moves each change through a
 * small lifecycle. Inserts go through three insert adapters built once in `init`. Every other
 * method prepares its SQL on a connection that Room supplies, binds the user or mutation id, steps
 * the statement and closes it in `finally`. An outbox row is claimed by moving it from `pending`
 * to `in_flight` with `markInFlight`; it then goes back to `pending`, to `authentication_required`
 * or to `rejected`, or it is deleted. `replaceSnapshot`, `clearUser` and `claimNextMutation` run
 * the interface's own bodies inside one transaction. `observeSnapshot` returns a Flow that queries
 * again whenever any of the three tables changes.
 */
package com.torvarix.app.data.local

import androidx.collection.LongSparseArray
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchLongSparseArray
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("DEPRECATION")
public class ShopperDao_Impl(
  __db: RoomDatabase,
) : ShopperDao {
  /**
   * Database whose connections every method borrows through `performSuspending`,
   * `performInTransactionSuspending` or `createFlow`.
   */
  private val __db: RoomDatabase

  /**
   * Writes `shopper_snapshots` rows; used only by `upsertSnapshot`.
   */
  private val __insertAdapterOfShopperSnapshotEntity: EntityInsertAdapter<ShopperSnapshotEntity>

  /**
   * Writes `route_stop_states` rows; used only by `upsertRouteStops`.
   */
  private val __insertAdapterOfRouteStopStateEntity: EntityInsertAdapter<RouteStopStateEntity>

  /**
   * Writes `shopper_outbox` rows; used only by `insertMutation`.
   */
  private val __insertAdapterOfShopperMutationEntity: EntityInsertAdapter<ShopperMutationEntity>
  /**
   * Builds each adapter once. Every adapter's `bind` must fill the placeholders in exactly the
   * column order listed in its `createQuery` string.
   */
  init {
    this.__db = __db
    // INSERT OR REPLACE: when a new row clashes with an existing row on a primary or unique key,
    // SQLite deletes the old row and writes the new one, so calling this again for the same key
    // overwrites rather than fails.
    this.__insertAdapterOfShopperSnapshotEntity = object : EntityInsertAdapter<ShopperSnapshotEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `shopper_snapshots` (`user_id`,`active_list_json`,`route_json`,`updated_at_ms`) VALUES (?,?,?,?)"

      // Placeholders 1 to 4 follow the column list above. The two JSON fields are nullable and are
      // bound as SQL NULL when absent, so that `observeSnapshot` and `snapshot` read them back as
      // null.
      protected override fun bind(statement: SQLiteStatement, entity: ShopperSnapshotEntity) {
        statement.bindLong(1, entity.userId)
        val _tmpActiveListJson: String? = entity.activeListJson
        if (_tmpActiveListJson == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpActiveListJson)
        }
        val _tmpRouteJson: String? = entity.routeJson
        if (_tmpRouteJson == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpRouteJson)
        }
        statement.bindLong(4, entity.updatedAtMs)
      }
    }
    // Also INSERT OR REPLACE, so writing the same stop key again replaces the stored status,
    // position and timestamp instead of raising a conflict.
    this.__insertAdapterOfRouteStopStateEntity = object : EntityInsertAdapter<RouteStopStateEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `route_stop_states` (`user_id`,`route_id`,`stop_id`,`shopping_list_entry_id`,`position`,`status`,`updated_at_ms`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RouteStopStateEntity) {
        statement.bindLong(1, entity.userId)
        statement.bindLong(2, entity.routeId)
        statement.bindLong(3, entity.stopId)
        statement.bindLong(4, entity.shoppingListEntryId)
        // `position` is an Int in the entity, but SQLite binds integers as 64-bit, so it is
        // widened here and narrowed again with `toInt()` when read.
        statement.bindLong(5, entity.position.toLong())
        statement.bindText(6, entity.status)
        statement.bindLong(7, entity.updatedAtMs)
      }
    }
    this.__insertAdapterOfShopperMutationEntity = object : EntityInsertAdapter<ShopperMutationEntity>() {
      // INSERT OR ABORT: a key or constraint clash makes the statement fail with an exception and
      // keeps the existing outbox row untouched, so a mutation is never silently overwritten.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `shopper_outbox` (`mutation_id`,`user_id`,`kind`,`entity_key`,`list_id`,`route_id`,`stop_id`,`entry_id`,`target_value`,`previous_stop_status`,`previous_entry_completed`,`previous_completed_at`,`state`,`attempt_count`,`created_at_ms`,`last_attempt_at_ms`,`last_error`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ShopperMutationEntity) {
        statement.bindText(1, entity.mutationId)
        statement.bindLong(2, entity.userId)
        statement.bindText(3, entity.kind)
        statement.bindText(4, entity.entityKey)
        statement.bindLong(5, entity.listId)
        // `route_id`, `stop_id`, `previous_stop_status`, `previous_completed_at`,
        // `last_attempt_at_ms` and `last_error` are nullable and each gets an explicit NULL bind.
        // The other columns are bound directly.
        val _tmpRouteId: Long? = entity.routeId
        if (_tmpRouteId == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpRouteId)
        }
        val _tmpStopId: Long? = entity.stopId
        if (_tmpStopId == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpStopId)
        }
        statement.bindLong(8, entity.entryId)
        statement.bindText(9, entity.targetValue)
        val _tmpPreviousStopStatus: String? = entity.previousStopStatus
        if (_tmpPreviousStopStatus == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpPreviousStopStatus)
        }
        // The Boolean is stored as integer 1 or 0. The readers turn it back with `!= 0`, so true
        // becomes 1 and reads back as true.
        val _tmp: Int = if (entity.previousEntryCompleted) 1 else 0
        statement.bindLong(11, _tmp.toLong())
        val _tmpPreviousCompletedAt: String? = entity.previousCompletedAt
        if (_tmpPreviousCompletedAt == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpPreviousCompletedAt)
        }
        statement.bindText(13, entity.state)
        // The Int attempt count is widened for binding, the same as `position` above.
        statement.bindLong(14, entity.attemptCount.toLong())
        statement.bindLong(15, entity.createdAtMs)
        val _tmpLastAttemptAtMs: Long? = entity.lastAttemptAtMs
        if (_tmpLastAttemptAtMs == null) {
          statement.bindNull(16)
        } else {
          statement.bindLong(16, _tmpLastAttemptAtMs)
        }
        val _tmpLastError: String? = entity.lastError
        if (_tmpLastError == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpLastError)
        }
      }
    }
  }

  /**
   * Runs as a write (`isReadOnly = false`) inside a transaction (`inTransaction = true`). Because
   * of OR REPLACE, a second call for the same key replaces the first snapshot.
   */
  public override suspend fun upsertSnapshot(snapshot: ShopperSnapshotEntity) {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfShopperSnapshotEntity.insert(_connection, snapshot)
    }
  }

  /**
   * Inserts the whole list within one transaction, so either every stop is written or, on an
   * exception, none is. An empty list writes nothing.
   */
  public override suspend fun upsertRouteStops(stops: List<RouteStopStateEntity>) {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfRouteStopStateEntity.insert(_connection, stops)
    }
  }

  /**
   * A conflicting outbox row surfaces here as an exception from the ABORT conflict policy, and the
   * transaction rolls back.
   */
  public override suspend fun insertMutation(mutation: ShopperMutationEntity) {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfShopperMutationEntity.insert(_connection, mutation)
    }
  }

  /**
   * Runs the `ShopperDao` interface's own `replaceSnapshot` body inside one transaction, so all
   * the DAO calls it makes commit together or roll back together if any of them throws.
   */
  public override suspend fun replaceSnapshot(snapshot: ShopperSnapshotEntity,
      stops: List<RouteStopStateEntity>): Unit = performInTransactionSuspending(__db) {
    super@ShopperDao_Impl.replaceSnapshot(snapshot, stops)
  }

  /**
   * Same pattern as `replaceSnapshot`: the interface body for `clearUser` runs as one atomic
   * transaction.
   */
  public override suspend fun clearUser(userId: Long): Unit = performInTransactionSuspending(__db) {
    super@ShopperDao_Impl.clearUser(userId)
  }

  /**
   * Runs the interface's `claimNextMutation` body in one transaction, so the reads and updates it
   * performs cannot interleave with another writer's transaction. Returns whatever that body
   * returns, possibly null.
   */
  public override suspend fun claimNextMutation(userId: Long, attemptedAtMs: Long):
      ShopperMutationEntity? = performInTransactionSuspending(__db) {
    super@ShopperDao_Impl.claimNextMutation(userId, attemptedAtMs)
  }

  /**
   * Emits the user's snapshot together with all of that user's stop rows and outbox rows, or null
   * when no snapshot row exists for `userId`.
   */
  public override fun observeSnapshot(userId: Long): Flow<ShopperSnapshotWithStops?> {
    val _sql: String = "SELECT * FROM shopper_snapshots WHERE user_id = ?"
    // The Flow re-runs the whole query when any listed table changes. Listing `route_stop_states`
    // and `shopper_outbox` makes stop or outbox writes produce a new emission even when the
    // snapshot row itself did not change. The `true` argument runs each query pass in a
    // transaction, so the snapshot and its children are read consistently.
    return createFlow(__db, true, arrayOf(
        "route_stop_states",
        "shopper_outbox",
        "shopper_snapshots")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId)
        // Resolves each column by name and throws if it is absent from the result, so a table that
        // lacks one of these columns fails loudly instead of reading the wrong column.
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfActiveListJson: Int = getColumnIndexOrThrow(_stmt, "active_list_json")
        val _columnIndexOfRouteJson: Int = getColumnIndexOrThrow(_stmt, "route_json")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        // Maps each snapshot `user_id` to the list that the related stop rows, and below the
        // outbox rows, will be added to.
        val _collectionRouteStopStates: LongSparseArray<MutableList<RouteStopStateEntity>> =
            LongSparseArray<MutableList<RouteStopStateEntity>>()
        val _collectionShopperOutbox: LongSparseArray<MutableList<ShopperMutationEntity>> =
            LongSparseArray<MutableList<ShopperMutationEntity>>()
        // First pass over the result: records only the keys, each with an empty list. A user with
        // no stops or no outbox rows still gets an empty list, which is what lets the
        // `checkNotNull` calls below succeed.
        while (_stmt.step()) {
          val _key: Long = _stmt.getLong(_columnIndexOfUserId)
          if (!_collectionRouteStopStates.containsKey(_key)) {
            _collectionRouteStopStates.put(_key, mutableListOf<RouteStopStateEntity>())
          }
          // Reads the same `user_id` again for the second relation map, so both maps end up with
          // identical key sets.
          val _key_1: Long = _stmt.getLong(_columnIndexOfUserId)
          if (!_collectionShopperOutbox.containsKey(_key_1)) {
            _collectionShopperOutbox.put(_key_1, mutableListOf<ShopperMutationEntity>())
          }
        }
        // Rewinds the statement so the rows can be stepped a second time after the child lists
        // have been filled.
        _stmt.reset()
        // Fills both maps with one batched IN-query per relation instead of one query per snapshot
        // row.
        __fetchRelationshiprouteStopStatesAscomTorvarixAppDataLocalRouteStopStateEntity(_connection, _collectionRouteStopStates)
        __fetchRelationshipshopperOutboxAscomTorvarixAppDataLocalShopperMutationEntity(_connection, _collectionShopperOutbox)
        val _result: ShopperSnapshotWithStops?
        if (_stmt.step()) {
          val _tmpSnapshot: ShopperSnapshotEntity
          val _tmpUserId: Long
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
          val _tmpActiveListJson: String?
          if (_stmt.isNull(_columnIndexOfActiveListJson)) {
            _tmpActiveListJson = null
          } else {
            _tmpActiveListJson = _stmt.getText(_columnIndexOfActiveListJson)
          }
          val _tmpRouteJson: String?
          if (_stmt.isNull(_columnIndexOfRouteJson)) {
            _tmpRouteJson = null
          } else {
            _tmpRouteJson = _stmt.getText(_columnIndexOfRouteJson)
          }
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _tmpSnapshot = ShopperSnapshotEntity(_tmpUserId,_tmpActiveListJson,_tmpRouteJson,_tmpUpdatedAtMs)
          val _tmpRouteStopStatesCollection: MutableList<RouteStopStateEntity>
          val _key_2: Long = _stmt.getLong(_columnIndexOfUserId)
          // Cannot throw in practice, because the first pass put this exact key into the map. If
          // the fetch found no children, the list is empty rather than missing.
          _tmpRouteStopStatesCollection = checkNotNull(_collectionRouteStopStates.get(_key_2))
          val _tmpShopperOutboxCollection: MutableList<ShopperMutationEntity>
          val _key_3: Long = _stmt.getLong(_columnIndexOfUserId)
          _tmpShopperOutboxCollection = checkNotNull(_collectionShopperOutbox.get(_key_3))
          // Wraps the snapshot together with the same list objects that the relationship fetches
          // appended to.
          _result = ShopperSnapshotWithStops(_tmpSnapshot,_tmpRouteStopStatesCollection,_tmpShopperOutboxCollection)
        } else {
          _result = null
        }
        return@createFlow _result
      } finally {
        // Closes the statement even when a column lookup or `checkNotNull` throws, so the prepared
        // statement is not leaked on the Flow's connection.
        _stmt.close()
      }
    }
  }

  /**
   * One-shot, read-only (`isReadOnly = true`) and non-transactional read of just the snapshot row,
   * without stops or outbox. Returns null when the user has none.
   */
  public override suspend fun snapshot(userId: Long): ShopperSnapshotEntity? {
    val _sql: String = "SELECT * FROM shopper_snapshots WHERE user_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId)
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfActiveListJson: Int = getColumnIndexOrThrow(_stmt, "active_list_json")
        val _columnIndexOfRouteJson: Int = getColumnIndexOrThrow(_stmt, "route_json")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _result: ShopperSnapshotEntity?
        if (_stmt.step()) {
          val _tmpUserId: Long
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
          val _tmpActiveListJson: String?
          if (_stmt.isNull(_columnIndexOfActiveListJson)) {
            _tmpActiveListJson = null
          } else {
            _tmpActiveListJson = _stmt.getText(_columnIndexOfActiveListJson)
          }
          val _tmpRouteJson: String?
          if (_stmt.isNull(_columnIndexOfRouteJson)) {
            _tmpRouteJson = null
          } else {
            _tmpRouteJson = _stmt.getText(_columnIndexOfRouteJson)
          }
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _result = ShopperSnapshotEntity(_tmpUserId,_tmpActiveListJson,_tmpRouteJson,_tmpUpdatedAtMs)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the single oldest `pending` row for the user, or null when there is none. Rows with
   * any other state, including `in_flight`, are skipped.
   */
  public override suspend fun nextPendingMutation(userId: Long): ShopperMutationEntity? {
    // `trimMargin` removes everything up to each `|`. The leading and trailing blank lines that
    // remain are harmless whitespace to SQLite.
    val _sql: String = """
        |
        |        SELECT * FROM shopper_outbox
        |        WHERE user_id = ? AND state = 'pending'
        |        ORDER BY created_at_ms, mutation_id
        |        LIMIT 1
        |        
        """.trimMargin()
    // Ordering by `created_at_ms` and then `mutation_id` makes ties deterministic. For two rows
    // both created at 500 with ids "m1" and "m2", "m1" is returned because text compares lower.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId)
        // Columns are resolved by name because `SELECT *` leaves the order up to the table
        // definition.
        val _columnIndexOfMutationId: Int = getColumnIndexOrThrow(_stmt, "mutation_id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfEntityKey: Int = getColumnIndexOrThrow(_stmt, "entity_key")
        val _columnIndexOfListId: Int = getColumnIndexOrThrow(_stmt, "list_id")
        val _columnIndexOfRouteId: Int = getColumnIndexOrThrow(_stmt, "route_id")
        val _columnIndexOfStopId: Int = getColumnIndexOrThrow(_stmt, "stop_id")
        val _columnIndexOfEntryId: Int = getColumnIndexOrThrow(_stmt, "entry_id")
        val _columnIndexOfTargetValue: Int = getColumnIndexOrThrow(_stmt, "target_value")
        val _columnIndexOfPreviousStopStatus: Int = getColumnIndexOrThrow(_stmt, "previous_stop_status")
        val _columnIndexOfPreviousEntryCompleted: Int = getColumnIndexOrThrow(_stmt, "previous_entry_completed")
        val _columnIndexOfPreviousCompletedAt: Int = getColumnIndexOrThrow(_stmt, "previous_completed_at")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "created_at_ms")
        val _columnIndexOfLastAttemptAtMs: Int = getColumnIndexOrThrow(_stmt, "last_attempt_at_ms")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "last_error")
        val _result: ShopperMutationEntity?
        if (_stmt.step()) {
          val _tmpMutationId: String
          _tmpMutationId = _stmt.getText(_columnIndexOfMutationId)
          val _tmpUserId: Long
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpEntityKey: String
          _tmpEntityKey = _stmt.getText(_columnIndexOfEntityKey)
          val _tmpListId: Long
          _tmpListId = _stmt.getLong(_columnIndexOfListId)
          val _tmpRouteId: Long?
          if (_stmt.isNull(_columnIndexOfRouteId)) {
            _tmpRouteId = null
          } else {
            _tmpRouteId = _stmt.getLong(_columnIndexOfRouteId)
          }
          val _tmpStopId: Long?
          if (_stmt.isNull(_columnIndexOfStopId)) {
            _tmpStopId = null
          } else {
            _tmpStopId = _stmt.getLong(_columnIndexOfStopId)
          }
          val _tmpEntryId: Long
          _tmpEntryId = _stmt.getLong(_columnIndexOfEntryId)
          val _tmpTargetValue: String
          _tmpTargetValue = _stmt.getText(_columnIndexOfTargetValue)
          val _tmpPreviousStopStatus: String?
          if (_stmt.isNull(_columnIndexOfPreviousStopStatus)) {
            _tmpPreviousStopStatus = null
          } else {
            _tmpPreviousStopStatus = _stmt.getText(_columnIndexOfPreviousStopStatus)
          }
          val _tmpPreviousEntryCompleted: Boolean
          val _tmp: Int
          // Stored 1 reads as true and 0 as false. Any other nonzero integer also reads as true.
          _tmp = _stmt.getLong(_columnIndexOfPreviousEntryCompleted).toInt()
          _tmpPreviousEntryCompleted = _tmp != 0
          val _tmpPreviousCompletedAt: String?
          if (_stmt.isNull(_columnIndexOfPreviousCompletedAt)) {
            _tmpPreviousCompletedAt = null
          } else {
            _tmpPreviousCompletedAt = _stmt.getText(_columnIndexOfPreviousCompletedAt)
          }
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAttemptCount: Int
          // Read back as a 64-bit integer and narrowed to Int, the reverse of the bind at attempt
          // count.
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpLastAttemptAtMs: Long?
          if (_stmt.isNull(_columnIndexOfLastAttemptAtMs)) {
            _tmpLastAttemptAtMs = null
          } else {
            _tmpLastAttemptAtMs = _stmt.getLong(_columnIndexOfLastAttemptAtMs)
          }
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          _result = ShopperMutationEntity(_tmpMutationId,_tmpUserId,_tmpKind,_tmpEntityKey,_tmpListId,_tmpRouteId,_tmpStopId,_tmpEntryId,_tmpTargetValue,_tmpPreviousStopStatus,_tmpPreviousEntryCompleted,_tmpPreviousCompletedAt,_tmpState,_tmpAttemptCount,_tmpCreatedAtMs,_tmpLastAttemptAtMs,_tmpLastError)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every outbox row still awaiting an outcome (`pending`, `in_flight`,
   * `authentication_required`) in creation order, with the same `mutation_id` tiebreak as
   * `nextPendingMutation`. `rejected` and `superseded` rows are left out. Returns an empty list
   * when there are none.
   */
  public override suspend fun overlayMutations(userId: Long): List<ShopperMutationEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM shopper_outbox
        |        WHERE user_id = ?
        |          AND state IN ('pending', 'in_flight', 'authentication_required')
        |        ORDER BY created_at_ms, mutation_id
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId)
        val _columnIndexOfMutationId: Int = getColumnIndexOrThrow(_stmt, "mutation_id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfEntityKey: Int = getColumnIndexOrThrow(_stmt, "entity_key")
        val _columnIndexOfListId: Int = getColumnIndexOrThrow(_stmt, "list_id")
        val _columnIndexOfRouteId: Int = getColumnIndexOrThrow(_stmt, "route_id")
        val _columnIndexOfStopId: Int = getColumnIndexOrThrow(_stmt, "stop_id")
        val _columnIndexOfEntryId: Int = getColumnIndexOrThrow(_stmt, "entry_id")
        val _columnIndexOfTargetValue: Int = getColumnIndexOrThrow(_stmt, "target_value")
        val _columnIndexOfPreviousStopStatus: Int = getColumnIndexOrThrow(_stmt, "previous_stop_status")
        val _columnIndexOfPreviousEntryCompleted: Int = getColumnIndexOrThrow(_stmt, "previous_entry_completed")
        val _columnIndexOfPreviousCompletedAt: Int = getColumnIndexOrThrow(_stmt, "previous_completed_at")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
        val _columnIndexOfCreatedAtMs: Int = getColumnIndexOrThrow(_stmt, "created_at_ms")
        val _columnIndexOfLastAttemptAtMs: Int = getColumnIndexOrThrow(_stmt, "last_attempt_at_ms")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "last_error")
        // Starts empty and gains one entity per result row, so no matches yields an empty list,
        // never null.
        val _result: MutableList<ShopperMutationEntity> = mutableListOf<ShopperMutationEntity>()
        while (_stmt.step()) {
          val _item: ShopperMutationEntity
          val _tmpMutationId: String
          _tmpMutationId = _stmt.getText(_columnIndexOfMutationId)
          val _tmpUserId: Long
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpEntityKey: String
          _tmpEntityKey = _stmt.getText(_columnIndexOfEntityKey)
          val _tmpListId: Long
          _tmpListId = _stmt.getLong(_columnIndexOfListId)
          val _tmpRouteId: Long?
          if (_stmt.isNull(_columnIndexOfRouteId)) {
            _tmpRouteId = null
          } else {
            _tmpRouteId = _stmt.getLong(_columnIndexOfRouteId)
          }
          val _tmpStopId: Long?
          if (_stmt.isNull(_columnIndexOfStopId)) {
            _tmpStopId = null
          } else {
            _tmpStopId = _stmt.getLong(_columnIndexOfStopId)
          }
          val _tmpEntryId: Long
          _tmpEntryId = _stmt.getLong(_columnIndexOfEntryId)
          val _tmpTargetValue: String
          _tmpTargetValue = _stmt.getText(_columnIndexOfTargetValue)
          val _tmpPreviousStopStatus: String?
          if (_stmt.isNull(_columnIndexOfPreviousStopStatus)) {
            _tmpPreviousStopStatus = null
          } else {
            _tmpPreviousStopStatus = _stmt.getText(_columnIndexOfPreviousStopStatus)
          }
          val _tmpPreviousEntryCompleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPreviousEntryCompleted).toInt()
          _tmpPreviousEntryCompleted = _tmp != 0
          val _tmpPreviousCompletedAt: String?
          if (_stmt.isNull(_columnIndexOfPreviousCompletedAt)) {
            _tmpPreviousCompletedAt = null
          } else {
            _tmpPreviousCompletedAt = _stmt.getText(_columnIndexOfPreviousCompletedAt)
          }
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpLastAttemptAtMs: Long?
          if (_stmt.isNull(_columnIndexOfLastAttemptAtMs)) {
            _tmpLastAttemptAtMs = null
          } else {
            _tmpLastAttemptAtMs = _stmt.getLong(_columnIndexOfLastAttemptAtMs)
          }
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          _item = ShopperMutationEntity(_tmpMutationId,_tmpUserId,_tmpKind,_tmpEntityKey,_tmpListId,_tmpRouteId,_tmpStopId,_tmpEntryId,_tmpTargetValue,_tmpPreviousStopStatus,_tmpPreviousEntryCompleted,_tmpPreviousCompletedAt,_tmpState,_tmpAttemptCount,_tmpCreatedAtMs,_tmpLastAttemptAtMs,_tmpLastError)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the newest `created_at_ms` across all of the user's outbox rows, whatever their state.
   */
  public override suspend fun latestMutationCreatedAt(userId: Long): Long? {
    val _sql: String = "SELECT MAX(created_at_ms) FROM shopper_outbox WHERE user_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId)
        // `MAX` over zero rows still produces one row whose value is NULL, so a user with an empty
        // outbox gets null through the `isNull` branch below, not through the `else` branch.
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every stop row for the user. Like the other write methods, it runs in a write
   * transaction and returns nothing.
   */
  public override suspend fun deleteRouteStops(userId: Long) {
    val _sql: String = "DELETE FROM route_stop_states WHERE user_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId)
        // A single `step()` runs the DELETE. The number of affected rows is not reported back.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes only the snapshot row. Stop rows and outbox rows for the user are left in place.
   */
  public override suspend fun deleteSnapshot(userId: Long) {
    val _sql: String = "DELETE FROM shopper_snapshots WHERE user_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Marks every open or rejected mutation for the same user and `entity_key` as `superseded`,
   * including one that is `in_flight`. For example, with three `pending` rows for one key, all
   * three become `superseded` in one statement. Such rows then drop out of `overlayMutations` and
   * `nextPendingMutation`, and `deleteSupersededMutations` can purge them.
   */
  public override suspend fun supersedeMutations(userId: Long, entityKey: String) {
    val _sql: String = """
        |
        |        UPDATE shopper_outbox
        |        SET state = 'superseded'
        |        WHERE user_id = ? AND entity_key = ?
        |          AND state IN ('pending', 'in_flight', 'authentication_required', 'rejected')
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId)
        _argIndex = 2
        // Placeholder order follows the SQL text: the user id is first and the entity key second.
        _stmt.bindText(_argIndex, entityKey)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Claims one mutation: only a row currently in `pending` is switched to `in_flight` and stamped
   * with the attempt time. Returns 1 when this call claimed it, or 0 when the id does not exist or
   * the row was already claimed or moved to another state. A caller can use a 0 to tell that the
   * claim failed.
   */
  public override suspend fun markInFlight(mutationId: String, attemptedAtMs: Long): Int {
    val _sql: String = """
        |
        |        UPDATE shopper_outbox
        |        SET state = 'in_flight', last_attempt_at_ms = ?
        |        WHERE mutation_id = ? AND state = 'pending'
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // `last_attempt_at_ms` appears first in the SQL, so the timestamp is placeholder 1 and the
        // id is placeholder 2.
        _stmt.bindLong(_argIndex, attemptedAtMs)
        _argIndex = 2
        _stmt.bindText(_argIndex, mutationId)
        _stmt.step()
        // Counts the rows changed by the UPDATE just stepped on this same connection. This count
        // is the block's result and therefore the method's return value.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a mutation to `pending` for another try, adds one to `attempt_count` and records the
   * time and error. For example, a row with `attempt_count` 2 becomes 3. The WHERE clause checks
   * only the id, so a row in any state, even `superseded` or `rejected`, is moved back to
   * `pending`.
   */
  public override suspend fun markRetryable(
    mutationId: String,
    attemptedAtMs: Long,
    error: String,
  ) {
    val _sql: String = """
        |
        |        UPDATE shopper_outbox
        |        SET state = 'pending', attempt_count = attempt_count + 1,
        |            last_attempt_at_ms = ?, last_error = ?
        |        WHERE mutation_id = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, attemptedAtMs)
        _argIndex = 2
        _stmt.bindText(_argIndex, error)
        _argIndex = 3
        _stmt.bindText(_argIndex, mutationId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same update as `markRetryable` (one more attempt, time and error recorded), but parks the row
   * in `authentication_required`. That state is still listed by `overlayMutations` but is never
   * returned by `nextPendingMutation`.
   */
  public override suspend fun markAuthenticationRequired(
    mutationId: String,
    attemptedAtMs: Long,
    error: String,
  ) {
    val _sql: String = """
        |
        |        UPDATE shopper_outbox
        |        SET state = 'authentication_required', attempt_count = attempt_count + 1,
        |            last_attempt_at_ms = ?, last_error = ?
        |        WHERE mutation_id = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, attemptedAtMs)
        _argIndex = 2
        _stmt.bindText(_argIndex, error)
        _argIndex = 3
        _stmt.bindText(_argIndex, mutationId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Bulk version for one user: every `pending` or `in_flight` row becomes
   * `authentication_required` with the given error. Unlike the single-row version, `attempt_count`
   * and `last_attempt_at_ms` are left unchanged.
   */
  public override suspend fun markAllAuthenticationRequired(userId: Long, error: String) {
    val _sql: String = """
        |
        |        UPDATE shopper_outbox
        |        SET state = 'authentication_required', last_error = ?
        |        WHERE user_id = ? AND state IN ('pending', 'in_flight')
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The error text is placeholder 1 because `last_error = ?` comes before `user_id = ?` in
        // the SQL.
        _stmt.bindText(_argIndex, error)
        _argIndex = 2
        _stmt.bindLong(_argIndex, userId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves all of the user's `authentication_required` rows back to `pending` and clears
   * `last_error`. `attempt_count` keeps its value, so earlier attempts still count.
   */
  public override suspend fun resumeAuthenticationRequiredMutations(userId: Long) {
    val _sql: String = """
        |
        |        UPDATE shopper_outbox
        |        SET state = 'pending', last_error = NULL
        |        WHERE user_id = ? AND state = 'authentication_required'
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves the user's `in_flight` rows back to `pending` without counting an attempt. Since
   * `markInFlight` only claims `pending` rows, this is what makes a stuck `in_flight` row
   * claimable again.
   */
  public override suspend fun recoverInFlightMutations(userId: Long) {
    val _sql: String = """
        |
        |        UPDATE shopper_outbox
        |        SET state = 'pending'
        |        WHERE user_id = ? AND state = 'in_flight'
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves a mutation to `rejected`, counting the attempt and recording time and error. Rejected
   * rows are left out of `overlayMutations` and `nextPendingMutation` but can still be superseded
   * by `supersedeMutations` or purged by `deleteRejectedMutations`.
   */
  public override suspend fun markRejected(
    mutationId: String,
    attemptedAtMs: Long,
    error: String,
  ) {
    val _sql: String = """
        |
        |        UPDATE shopper_outbox
        |        SET state = 'rejected', attempt_count = attempt_count + 1,
        |            last_attempt_at_ms = ?, last_error = ?
        |        WHERE mutation_id = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, attemptedAtMs)
        _argIndex = 2
        _stmt.bindText(_argIndex, error)
        _argIndex = 3
        _stmt.bindText(_argIndex, mutationId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes exactly the row with this id, whatever its state. An unknown id deletes nothing and
   * raises no error.
   */
  public override suspend fun deleteMutation(mutationId: String) {
    val _sql: String = "DELETE FROM shopper_outbox WHERE mutation_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, mutationId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Purges only the user's `superseded` rows. Other states are kept.
   */
  public override suspend fun deleteSupersededMutations(userId: Long) {
    val _sql: String = "DELETE FROM shopper_outbox WHERE user_id = ? AND state = 'superseded'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Purges only the user's `rejected` rows.
   */
  public override suspend fun deleteRejectedMutations(userId: Long) {
    val _sql: String = "DELETE FROM shopper_outbox WHERE user_id = ? AND state = 'rejected'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Purges the user's whole outbox, in every state.
   */
  public override suspend fun deleteMutations(userId: Long) {
    val _sql: String = "DELETE FROM shopper_outbox WHERE user_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  private
      /**
       * Appends to each list in `map` the `route_stop_states` rows whose `user_id` equals that
       * list's key. It must run on the same connection as the caller's query and is called by
       * `observeSnapshot` before the statement is rewound.
       */
      fun __fetchRelationshiprouteStopStatesAscomTorvarixAppDataLocalRouteStopStateEntity(_connection:
      SQLiteConnection, `map`: LongSparseArray<MutableList<RouteStopStateEntity>>): Unit {
    // With no keys there is nothing to fetch, so no query runs and no empty `IN ()` clause is ever
    // built.
    if (`map`.isEmpty()) {
      return
    }
    // A large key set is split and this method is called again once per chunk of at most 999 keys,
    // keeping each query's bound variables within SQLite's default limit of 999. For example,
    // 2,500 users would be fetched as 999, 999 and 502.
    if (`map`.size() > 999) {
      recursiveFetchLongSparseArray(`map`, true) { _tmpMap ->
        __fetchRelationshiprouteStopStatesAscomTorvarixAppDataLocalRouteStopStateEntity(_connection,
            _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT `user_id`,`route_id`,`stop_id`,`shopping_list_entry_id`,`position`,`status`,`updated_at_ms` FROM `route_stop_states` WHERE `user_id` IN (")
    val _inputSize: Int = `map`.size()
    // Writes one `?` per key, separated by commas. With 3 keys the clause becomes `IN (?,?,?)`.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    // Binds the keys in `keyAt` order starting at index 1, which matches the placeholders one for
    // one.
    for (i in 0 until `map`.size()) {
      val _item: Long = `map`.keyAt(i)
      _stmt.bindLong(_argIndex, _item)
      _argIndex++
    }
    try {
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "user_id")
      // When the result has no `user_id` column, the rows cannot be matched to keys, so the method
      // returns and leaves every list empty.
      if (_itemKeyIndex == -1) {
        return
      }
      // Fixed indexes are valid here because the SELECT names its seven columns explicitly in this
      // order.
      val _columnIndexOfUserId: Int = 0
      val _columnIndexOfRouteId: Int = 1
      val _columnIndexOfStopId: Int = 2
      val _columnIndexOfShoppingListEntryId: Int = 3
      val _columnIndexOfPosition: Int = 4
      val _columnIndexOfStatus: Int = 5
      val _columnIndexOfUpdatedAtMs: Int = 6
      while (_stmt.step()) {
        val _tmpKey: Long = _stmt.getLong(_itemKeyIndex)
        // A row whose key has no list in the map is skipped. In practice every row matches,
        // because the query filters on those same keys.
        val _tmpRelation: MutableList<RouteStopStateEntity>? = `map`.get(_tmpKey)
        if (_tmpRelation != null) {
          val
              _item_1: RouteStopStateEntity
          val _tmpUserId: Long
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
          val _tmpRouteId: Long
          _tmpRouteId = _stmt.getLong(_columnIndexOfRouteId)
          val _tmpStopId: Long
          _tmpStopId = _stmt.getLong(_columnIndexOfStopId)
          val _tmpShoppingListEntryId: Long
          _tmpShoppingListEntryId = _stmt.getLong(_columnIndexOfShoppingListEntryId)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _item_1 =
              RouteStopStateEntity(_tmpUserId,_tmpRouteId,_tmpStopId,_tmpShoppingListEntryId,_tmpPosition,_tmpStatus,_tmpUpdatedAtMs)
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      _stmt.close()
    }
  }

  private
      /**
       * Same batching, placeholder and matching steps as the stop-state fetch above, applied to
       * `shopper_outbox`. It fills the outbox lists for `observeSnapshot` with rows in every
       * state, including `rejected` and `superseded`.
       */
      fun __fetchRelationshipshopperOutboxAscomTorvarixAppDataLocalShopperMutationEntity(_connection:
      SQLiteConnection, `map`: LongSparseArray<MutableList<ShopperMutationEntity>>): Unit {
    if (`map`.isEmpty()) {
      return
    }
    // Same 999-key split as for stop rows. Each recursive call receives a sub-map that shares the
    // caller's list objects.
    if (`map`.size() > 999) {
      recursiveFetchLongSparseArray(`map`, true) { _tmpMap ->
        __fetchRelationshipshopperOutboxAscomTorvarixAppDataLocalShopperMutationEntity(_connection,
            _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT `mutation_id`,`user_id`,`kind`,`entity_key`,`list_id`,`route_id`,`stop_id`,`entry_id`,`target_value`,`previous_stop_status`,`previous_entry_completed`,`previous_completed_at`,`state`,`attempt_count`,`created_at_ms`,`last_attempt_at_ms`,`last_error` FROM `shopper_outbox` WHERE `user_id` IN (")
    val _inputSize: Int = `map`.size()
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    for (i in 0 until `map`.size()) {
      val _item: Long = `map`.keyAt(i)
      _stmt.bindLong(_argIndex, _item)
      _argIndex++
    }
    try {
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "user_id")
      // A missing `user_id` column leaves the outbox lists empty, as in the stop-state fetch.
      if (_itemKeyIndex == -1) {
        return
      }
      // These indexes follow the 17 columns named in the SELECT above. If that column list is
      // reordered, these constants must change with it.
      val _columnIndexOfMutationId: Int = 0
      val _columnIndexOfUserId: Int = 1
      val _columnIndexOfKind: Int = 2
      val _columnIndexOfEntityKey: Int = 3
      val _columnIndexOfListId: Int = 4
      val _columnIndexOfRouteId: Int = 5
      val _columnIndexOfStopId: Int = 6
      val _columnIndexOfEntryId: Int = 7
      val _columnIndexOfTargetValue: Int = 8
      val _columnIndexOfPreviousStopStatus: Int = 9
      val _columnIndexOfPreviousEntryCompleted: Int = 10
      val _columnIndexOfPreviousCompletedAt: Int = 11
      val _columnIndexOfState: Int = 12
      val _columnIndexOfAttemptCount: Int = 13
      val _columnIndexOfCreatedAtMs: Int = 14
      val _columnIndexOfLastAttemptAtMs: Int = 15
      val _columnIndexOfLastError: Int = 16
      while (_stmt.step()) {
        val _tmpKey: Long = _stmt.getLong(_itemKeyIndex)
        val _tmpRelation: MutableList<ShopperMutationEntity>? = `map`.get(_tmpKey)
        if (_tmpRelation != null) {
          val
              _item_1: ShopperMutationEntity
          val _tmpMutationId: String
          _tmpMutationId = _stmt.getText(_columnIndexOfMutationId)
          val _tmpUserId: Long
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpEntityKey: String
          _tmpEntityKey = _stmt.getText(_columnIndexOfEntityKey)
          val _tmpListId: Long
          _tmpListId = _stmt.getLong(_columnIndexOfListId)
          val _tmpRouteId: Long?
          if (_stmt.isNull(_columnIndexOfRouteId)) {
            _tmpRouteId = null
          } else {
            _tmpRouteId = _stmt.getLong(_columnIndexOfRouteId)
          }
          val _tmpStopId: Long?
          if (_stmt.isNull(_columnIndexOfStopId)) {
            _tmpStopId = null
          } else {
            _tmpStopId = _stmt.getLong(_columnIndexOfStopId)
          }
          val _tmpEntryId: Long
          _tmpEntryId = _stmt.getLong(_columnIndexOfEntryId)
          val _tmpTargetValue: String
          _tmpTargetValue = _stmt.getText(_columnIndexOfTargetValue)
          val _tmpPreviousStopStatus: String?
          if (_stmt.isNull(_columnIndexOfPreviousStopStatus)) {
            _tmpPreviousStopStatus = null
          } else {
            _tmpPreviousStopStatus = _stmt.getText(_columnIndexOfPreviousStopStatus)
          }
          val _tmpPreviousEntryCompleted: Boolean
          val _tmp: Int
          // The same integer-to-Boolean rule as the other readers: nonzero means true.
          _tmp = _stmt.getLong(_columnIndexOfPreviousEntryCompleted).toInt()
          _tmpPreviousEntryCompleted = _tmp != 0
          val _tmpPreviousCompletedAt: String?
          if (_stmt.isNull(_columnIndexOfPreviousCompletedAt)) {
            _tmpPreviousCompletedAt = null
          } else {
            _tmpPreviousCompletedAt = _stmt.getText(_columnIndexOfPreviousCompletedAt)
          }
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpCreatedAtMs: Long
          _tmpCreatedAtMs = _stmt.getLong(_columnIndexOfCreatedAtMs)
          val _tmpLastAttemptAtMs: Long?
          if (_stmt.isNull(_columnIndexOfLastAttemptAtMs)) {
            _tmpLastAttemptAtMs = null
          } else {
            _tmpLastAttemptAtMs = _stmt.getLong(_columnIndexOfLastAttemptAtMs)
          }
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          _item_1 =
              ShopperMutationEntity(_tmpMutationId,_tmpUserId,_tmpKind,_tmpEntityKey,_tmpListId,_tmpRouteId,_tmpStopId,_tmpEntryId,_tmpTargetValue,_tmpPreviousStopStatus,_tmpPreviousEntryCompleted,_tmpPreviousCompletedAt,_tmpState,_tmpAttemptCount,_tmpCreatedAtMs,_tmpLastAttemptAtMs,_tmpLastError)
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      _stmt.close()
    }
  }

  /**
   * Reports that this DAO needs no type converters: every column maps directly to a Long, Int,
   * Boolean or String, or to its nullable form.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
