/*
 * Rebuilds the current route after one entry is added, while the match refresh for the list runs
 * at the same time. When there is no current route, only the match refresh runs.
 */
package com.torvarix.app.ui

import com.torvarix.app.data.ShoppingListEntryRecord
import com.torvarix.app.data.ShoppingListRecord
import com.torvarix.app.data.ShoppingRouteRecord
import com.torvarix.app.data.StoreMapPoint
import com.torvarix.app.data.incrementalReplanEntryIds

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

private suspend fun ShopperViewModel.replanAfterEntryAdd(
    token: String,
    list: ShoppingListRecord,
    routeFloor: String,
    routeStartPoint: StoreMapPoint,
    currentRoute: ShoppingRouteRecord?,
    entry: ShoppingListEntryRecord
) {
    coroutineScope {
        // Started first so that the match refresh overlaps the route rebuild.
        val matchJob = async { refreshMatchesForEntry(token, list) }
        // With no route, this falls back to just the new entry.
        val changedEntryIds = currentRoute
            ?.incrementalReplanEntryIds(listOf(entry.id), latestPickedStopId)
            ?: listOf(entry.id)
        // Returning here still waits for matchJob, because coroutineScope completes only after all
        // its children finish.
        val replacesRouteId = currentRoute?.id ?: return@coroutineScope
        rebuildRouteAfterMapAdd(
            token = token,
            listId = list.id,
            floor = routeFloor,
            startPoint = routeStartPoint,
            entryIds = changedEntryIds,
            appendRouteId = replacesRouteId
        )
        matchJob.await()
    }
}
