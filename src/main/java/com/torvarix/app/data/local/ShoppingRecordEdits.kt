/*
 * Builds edited copies of shopping list and route records and leaves the originals untouched.
 * Entries are replaced or transformed by id, and a stop's status change also recomputes the
 * route's overall status.
 */
package com.torvarix.app.data.local

import com.torvarix.app.data.ShoppingListEntryRecord
import com.torvarix.app.data.ShoppingListRecord
import com.torvarix.app.data.ShoppingRouteRecord

internal fun ShoppingListRecord.replaceEntry(entry: ShoppingListEntryRecord): ShoppingListRecord =
    replaceEntry(entry.id) { entry }

/**
 * Completing keeps an existing completedAt or writes the placeholder "pending"; uncompleting sets
 * it to null.
 */
internal fun ShoppingListRecord.replaceEntryCompletion(
    entryId: Long,
    completed: Boolean,
): ShoppingListRecord =
    replaceEntry(entryId) { entry ->
        entry.copy(completedAt = if (completed) entry.completedAt ?: "pending" else null)
    }

/**
 * An id that matches nothing leaves every entry as it was; several entries sharing the id are all
 * transformed.
 */
internal fun ShoppingListRecord.replaceEntry(
    entryId: Long,
    transform: (ShoppingListEntryRecord) -> ShoppingListEntryRecord,
): ShoppingListRecord = copy(
    entries = entries.map { entry -> if (entry.id == entryId) transform(entry) else entry },
)

internal fun ShoppingRouteRecord.replaceStopStatus(
    stopId: Long,
    status: String,
): ShoppingRouteRecord {
    val nextStops = stops.map { stop ->
        if (stop.id == stopId) stop.copy(status = status) else stop
    }
    // The route stays "in_progress" while any stop is "pending"; stops picked and skipped, or no
    // stops at all, give "completed".
    return copy(
        stops = nextStops,
        status = if (nextStops.any { stop -> stop.status == "pending" }) {
            "in_progress"
        } else {
            "completed"
        },
    )
}
