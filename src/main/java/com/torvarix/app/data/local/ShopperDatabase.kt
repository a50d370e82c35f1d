/*
 * Defines the Room database at schema version 2 over three entity tables and hands out one shared
 * instance through get. get uses a volatile field and a lock so that callers racing on the first
 * call still build only one database. The builder uses the application context and registers
 * MIGRATION_1_2, which adds the outbox table to files still at version 1. Any column or index that
 * migration creates must match what the schema check expects, or opening an upgraded file fails.
 */
package com.torvarix.app.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The version here must equal the end version of the registered migration; files at version 1
 * reach it only through MIGRATION_1_2.
 */
@Database(
    entities = [
        ShopperSnapshotEntity::class,
        RouteStopStateEntity::class,
        ShopperMutationEntity::class,
    ],
    version = 2,
    exportSchema = true,
)
abstract class ShopperDatabase : RoomDatabase() {
    abstract fun shopperDao(): ShopperDao

    companion object {
        const val NAME = "shopper-progress.db"

        /**
         * Volatile so that a thread reading outside the lock sees the fully built instance that
         * another thread published.
         */
        @Volatile private var instance: ShopperDatabase? = null

        /**
         * Only creates the outbox table and its two indexes; the snapshot and route stop tables
         * are left untouched. Its column types, nullability and primary key must match the outbox
         * check in onValidateSchema.
         */
        val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `shopper_outbox` (
                        `mutation_id` TEXT NOT NULL,
                        `user_id` INTEGER NOT NULL,
                        `kind` TEXT NOT NULL,
                        `entity_key` TEXT NOT NULL,
                        `list_id` INTEGER NOT NULL,
                        `route_id` INTEGER,
                        `stop_id` INTEGER,
                        `entry_id` INTEGER NOT NULL,
                        `target_value` TEXT NOT NULL,
                        `previous_stop_status` TEXT,
                        `previous_entry_completed` INTEGER NOT NULL,
                        `previous_completed_at` TEXT,
                        `state` TEXT NOT NULL,
                        `attempt_count` INTEGER NOT NULL,
                        `created_at_ms` INTEGER NOT NULL,
                        `last_attempt_at_ms` INTEGER,
                        `last_error` TEXT,
                        PRIMARY KEY(`mutation_id`)
                    )
                    """.trimIndent()
                )
                // Index on user_id, state and created_at_ms, for filtering one user's rows by
                // state in creation order.
                database.execSQL(
                    """
                    CREATE INDEX IF NOT EXISTS `index_shopper_outbox_user_id_state_created_at_ms`
                    ON `shopper_outbox` (`user_id`, `state`, `created_at_ms`)
                    """.trimIndent()
                )
                // Second index, on user_id, entity_key and state; IF NOT EXISTS lets the statement
                // run again without failing.
                database.execSQL(
                    """
                    CREATE INDEX IF NOT EXISTS `index_shopper_outbox_user_id_entity_key_state`
                    ON `shopper_outbox` (`user_id`, `entity_key`, `state`)
                    """.trimIndent()
                )
            }
        }

        /**
         * Double-checked locking on the companion object. If threads A and B both see null, A
         * builds the database and stores it, and B then finds it set inside the lock and returns
         * A's instance instead of building a second one.
         */
        fun get(context: Context): ShopperDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                ShopperDatabase::class.java,
                NAME,
            )
                .addMigrations(MIGRATION_1_2)
                .build()
                .also { instance = it }
        }
    }
}
