/*
 * Rebuilds the current route after a list entry is added, runs the list's match refresh alongside
 * it, and waits for both to finish.
 */
package com.torvarix.app.ui

import com.torvarix.app.data.ShoppingListEntryRecord
import com.torvarix.app.data.ShoppingListRecord
import com.torvarix.app.data.ShoppingRouteRecord
import com.torvarix.app.data.incrementalReplanEntryIds
import com.torvarix.app.data.replanStartPoint

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

private suspend fun ShopperViewModel.replanAfterListAdd(
    token: String,
    list: ShoppingListRecord,
    currentRoute: ShoppingRouteRecord,
    entry: ShoppingListEntryRecord
) {
    coroutineScope {
        // Launched before the rebuild so that both run concurrently within this scope.
        val matchJob = async { refreshMatchesForList(token, list) }
        rebuildRouteAfterMapAdd(
            token = token,
            listId = list.id,
            floor = currentRoute.floor,
            startPoint = currentRoute.replanStartPoint(latestPickedStopId),
            entryIds = currentRoute.incrementalReplanEntryIds(
                addedEntryIds = listOf(entry.id),
                preferredStopId = latestPickedStopId
            ),
            appendRouteId = currentRoute.id
        )
        matchJob.await()
    }
}
