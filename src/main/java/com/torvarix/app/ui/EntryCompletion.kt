package com.torvarix.app.ui

import com.torvarix.app.data.RouteStopRecord
import com.torvarix.app.data.ShoppingListEntryRecord
import com.torvarix.app.data.ShoppingListRecord
import com.torvarix.app.data.ShoppingRouteRecord
import com.torvarix.app.data.local.ShopperSyncScheduler

suspend fun ShopperViewModel.applyCompletionToEntries(
    entries: List<ShoppingListEntryRecord>,
    userId: Long,
    stopsByEntryId: Map<Long, RouteStopRecord>,
    completed: Boolean,
    currentRoute: ShoppingRouteRecord?,
    list: ShoppingListRecord
) {
        try {
            entries.forEach { entry ->
                val status = if (completed) "picked" else "pending"
                val stop = stopsByEntryId[entry.id]
                // Entries on the route update their stop; skipped stops stay skipped when completing.
                if (stop != null && stop.status != status && !(completed && stop.status == "skipped")) {
                    // Assumes currentRoute is non-null whenever a stop exists; otherwise this
                    // throws and the catch below reports it.
                    localStore.enqueueRouteStopStatus(userId, currentRoute!!.id, stop.id, status)
                } else {
                    // Also taken for stops already at the target status and for skipped stops
                    // being completed.
                    localStore.enqueueEntryCompletion(userId, list.id, entry.id, completed)
                }
            }
            // Scheduled once, after every change is queued.
            ShopperSyncScheduler.enqueue(getApplication(), userId)
            listError = null
        } catch (error: Exception) {
            handleListError(error, "Couldn't update the whole list.")
        }
    }
