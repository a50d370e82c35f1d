/*
 * Rebuilds a shopping-list bundle for one list id by fetching that list, its entry matches and its
 * active route concurrently, keeping the bundle's existing lists.
 */
package com.torvarix.app.ui

import com.torvarix.app.data.ShoppingListBundleRecord
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

private suspend fun ShopperViewModel.exactListBundle(
    bundle: ShoppingListBundleRecord,
    sessionToken: String,
    listId: Long,
): ShoppingListBundleRecord = coroutineScope {
    // All three fetches start before any await, so they overlap; inside coroutineScope, one
    // failing cancels the others and rethrows.
    val exactList = async { fetchList(sessionToken, listId) }
    val entryMatches = async { entryMatches(sessionToken, listId) }
    val activeRoute = async { loadActiveRoute(sessionToken, listId) }
    ShoppingListBundleRecord(
        lists = bundle.lists,
        list = exactList.await(),
        matches = entryMatches.await(),
        route = activeRoute.await(),
    )
}
