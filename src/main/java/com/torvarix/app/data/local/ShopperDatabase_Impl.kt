/*
 * Implements ShopperDatabase for Room: it creates the tables in a new file, checks that an
 * existing file matches the three entities, and registers those tables for change tracking.
 * createOpenDelegate returns the object that Room calls on open. It runs createAllTables for a new
 * file, or onPreMigrate, then the migrations, then onPostMigrate for an older file.
 * onValidateSchema then compares the file with the expected shape, and onOpen prepares tracking.
 * The DAO is built lazily and reused. The table names repeated in dropAllTables,
 * createInvalidationTracker and clearAllTables must stay in step with the CREATE statements.
 */
package com.torvarix.app.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.Lazy
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class ShopperDatabase_Impl : ShopperDatabase() {
  /**
   * lazy builds one ShopperDao_Impl per database on the first shopperDao call. Its default
   * synchronized mode gives concurrent first callers the same object.
   */
  private val _shopperDao: Lazy<ShopperDao> = lazy {
    ShopperDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 2 must equal the @Database version. The first string is the one createAllTables
    // writes into room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "7d9c6d7b9008e6bbbff52ab5857d8fbf", "e619f0b1e3efca96c9621259df94db82") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // One snapshot row per user, since user_id alone is the key. The list and route are stored
        // as nullable text.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `shopper_snapshots` (`user_id` INTEGER NOT NULL, `active_list_json` TEXT, `route_json` TEXT, `updated_at_ms` INTEGER NOT NULL, PRIMARY KEY(`user_id`))")
        // The composite key allows at most one row per user, route and stop.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `route_stop_states` (`user_id` INTEGER NOT NULL, `route_id` INTEGER NOT NULL, `stop_id` INTEGER NOT NULL, `shopping_list_entry_id` INTEGER NOT NULL, `position` INTEGER NOT NULL, `status` TEXT NOT NULL, `updated_at_ms` INTEGER NOT NULL, PRIMARY KEY(`user_id`, `route_id`, `stop_id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_route_stop_states_user_id_route_id` ON `route_stop_states` (`user_id`, `route_id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_route_stop_states_user_id_shopping_list_entry_id` ON `route_stop_states` (`user_id`, `shopping_list_entry_id`)")
        // Identical to the table MIGRATION_1_2 creates, so new and upgraded files end up with the
        // same outbox shape.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `shopper_outbox` (`mutation_id` TEXT NOT NULL, `user_id` INTEGER NOT NULL, `kind` TEXT NOT NULL, `entity_key` TEXT NOT NULL, `list_id` INTEGER NOT NULL, `route_id` INTEGER, `stop_id` INTEGER, `entry_id` INTEGER NOT NULL, `target_value` TEXT NOT NULL, `previous_stop_status` TEXT, `previous_entry_completed` INTEGER NOT NULL, `previous_completed_at` TEXT, `state` TEXT NOT NULL, `attempt_count` INTEGER NOT NULL, `created_at_ms` INTEGER NOT NULL, `last_attempt_at_ms` INTEGER, `last_error` TEXT, PRIMARY KEY(`mutation_id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_shopper_outbox_user_id_state_created_at_ms` ON `shopper_outbox` (`user_id`, `state`, `created_at_ms`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_shopper_outbox_user_id_entity_key_state` ON `shopper_outbox` (`user_id`, `entity_key`, `state`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE overwrites the single row, so running this again still leaves one row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7d9c6d7b9008e6bbbff52ab5857d8fbf')")
      }

      // Drops only the three entity tables; room_master_table stays.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `shopper_snapshots`")
        connection.execSQL("DROP TABLE IF EXISTS `route_stop_states`")
        connection.execSQL("DROP TABLE IF EXISTS `shopper_outbox`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Prepares the invalidation tracker on each opened connection, so observers of the three
      // tables can learn of writes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration, such as MIGRATION_1_2, is applied.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Each table's expected TableInfo is built and compared with what read finds in the file, in
      // this order: snapshots, route stops, outbox. The first mismatch returns a failure carrying
      // both the expected and the found text, and success needs all three tables to match.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsShopperSnapshots: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are name, type, not-null flag, position in the primary key (0 means
        // not part of the key) and default value. Here user_id has position 1 as the only key
        // column.
        _columnsShopperSnapshots.put("user_id", TableInfo.Column("user_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShopperSnapshots.put("active_list_json", TableInfo.Column("active_list_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShopperSnapshots.put("route_json", TableInfo.Column("route_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShopperSnapshots.put("updated_at_ms", TableInfo.Column("updated_at_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysShopperSnapshots: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesShopperSnapshots: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoShopperSnapshots: TableInfo = TableInfo("shopper_snapshots", _columnsShopperSnapshots, _foreignKeysShopperSnapshots, _indicesShopperSnapshots)
        val _existingShopperSnapshots: TableInfo = read(connection, "shopper_snapshots")
        // equals compares the table's name, columns, foreign keys and indexes. Any extra, missing
        // or retyped column in the file lands here.
        if (!_infoShopperSnapshots.equals(_existingShopperSnapshots)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |shopper_snapshots(com.torvarix.app.data.local.ShopperSnapshotEntity).
              | Expected:
              |""".trimMargin() + _infoShopperSnapshots + """
              |
              | Found:
              |""".trimMargin() + _existingShopperSnapshots)
        }
        val _columnsRouteStopStates: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRouteStopStates.put("user_id", TableInfo.Column("user_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // Positions 1, 2 and 3 follow the order of PRIMARY KEY(user_id, route_id, stop_id). A
        // different key order in the CREATE statement would fail this check.
        _columnsRouteStopStates.put("route_id", TableInfo.Column("route_id", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRouteStopStates.put("stop_id", TableInfo.Column("stop_id", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRouteStopStates.put("shopping_list_entry_id", TableInfo.Column("shopping_list_entry_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRouteStopStates.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRouteStopStates.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRouteStopStates.put("updated_at_ms", TableInfo.Column("updated_at_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRouteStopStates: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRouteStopStates: MutableSet<TableInfo.Index> = mutableSetOf()
        // The index names, column lists and ASC orders must match the CREATE INDEX statements
        // exactly, or validation fails.
        _indicesRouteStopStates.add(TableInfo.Index("index_route_stop_states_user_id_route_id", false, listOf("user_id", "route_id"), listOf("ASC", "ASC")))
        _indicesRouteStopStates.add(TableInfo.Index("index_route_stop_states_user_id_shopping_list_entry_id", false, listOf("user_id", "shopping_list_entry_id"), listOf("ASC", "ASC")))
        val _infoRouteStopStates: TableInfo = TableInfo("route_stop_states", _columnsRouteStopStates, _foreignKeysRouteStopStates, _indicesRouteStopStates)
        val _existingRouteStopStates: TableInfo = read(connection, "route_stop_states")
        if (!_infoRouteStopStates.equals(_existingRouteStopStates)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |route_stop_states(com.torvarix.app.data.local.RouteStopStateEntity).
              | Expected:
              |""".trimMargin() + _infoRouteStopStates + """
              |
              | Found:
              |""".trimMargin() + _existingRouteStopStates)
        }
        val _columnsShopperOutbox: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // mutation_id is the outbox's only primary key column.
        _columnsShopperOutbox.put("mutation_id", TableInfo.Column("mutation_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShopperOutbox.put("user_id", TableInfo.Column("user_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShopperOutbox.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShopperOutbox.put("entity_key", TableInfo.Column("entity_key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShopperOutbox.put("list_id", TableInfo.Column("list_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // route_id and stop_id are nullable here, as they are in both outbox CREATE statements;
        // entry_id and list_id are not.
        _columnsShopperOutbox.put("route_id", TableInfo.Column("route_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShopperOutbox.put("stop_id", TableInfo.Column("stop_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShopperOutbox.put("entry_id", TableInfo.Column("entry_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShopperOutbox.put("target_value", TableInfo.Column("target_value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShopperOutbox.put("previous_stop_status", TableInfo.Column("previous_stop_status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // previous_entry_completed is a non-null INTEGER, while the previous stop status and
        // previous completion time may be null.
        _columnsShopperOutbox.put("previous_entry_completed", TableInfo.Column("previous_entry_completed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShopperOutbox.put("previous_completed_at", TableInfo.Column("previous_completed_at", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShopperOutbox.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShopperOutbox.put("attempt_count", TableInfo.Column("attempt_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShopperOutbox.put("created_at_ms", TableInfo.Column("created_at_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShopperOutbox.put("last_attempt_at_ms", TableInfo.Column("last_attempt_at_ms", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsShopperOutbox.put("last_error", TableInfo.Column("last_error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysShopperOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesShopperOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesShopperOutbox.add(TableInfo.Index("index_shopper_outbox_user_id_state_created_at_ms", false, listOf("user_id", "state", "created_at_ms"), listOf("ASC", "ASC", "ASC")))
        _indicesShopperOutbox.add(TableInfo.Index("index_shopper_outbox_user_id_entity_key_state", false, listOf("user_id", "entity_key", "state"), listOf("ASC", "ASC", "ASC")))
        val _infoShopperOutbox: TableInfo = TableInfo("shopper_outbox", _columnsShopperOutbox, _foreignKeysShopperOutbox, _indicesShopperOutbox)
        val _existingShopperOutbox: TableInfo = read(connection, "shopper_outbox")
        if (!_infoShopperOutbox.equals(_existingShopperOutbox)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |shopper_outbox(com.torvarix.app.data.local.ShopperMutationEntity).
              | Expected:
              |""".trimMargin() + _infoShopperOutbox + """
              |
              | Found:
              |""".trimMargin() + _existingShopperOutbox)
        }
        // Reached only when all three tables match.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * There are no shadow tables or views, so the tracker watches just the three tables by name.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "shopper_snapshots", "route_stop_states", "shopper_outbox")
  }

  public override fun clearAllTables() {
    // The false flag fits that no table declares a foreign key. All three tables are emptied, not
    // dropped.
    super.performClear(false, "shopper_snapshots", "route_stop_states", "shopper_outbox")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Reports whatever converter list ShopperDao_Impl gives for ShopperDao.
    _typeConvertersMap.put(ShopperDao::class, ShopperDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * The set is empty, so no auto-migration spec is needed.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    // No auto-migrations exist, so upgrades depend only on MIGRATION_1_2, which get adds to the
    // builder.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the DAO the lazy field creates, the same object on every call.
   */
  public override fun shopperDao(): ShopperDao = _shopperDao.value
}
