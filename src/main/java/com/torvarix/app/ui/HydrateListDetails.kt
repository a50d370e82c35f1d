package com.torvarix.app.ui

import com.torvarix.app.data.ShoppingListBundleRecord
import com.torvarix.app.data.ShoppingRouteRecord
import com.torvarix.app.data.incrementalReplanEntryIds
import com.torvarix.app.data.pendingEntryIdsMissingFrom
import com.torvarix.app.data.replanStartPoint

private suspend fun ShopperViewModel.hydrateListDetails(
    bundle: ShoppingListBundleRecord,
    requestVersion: Int,
    requestKey: Pair<Long, String>,
    sessionToken: String,
) {
    val activeList = bundle.list
    val id = activeList.id
    // Every state write rechecks the request, since a newer list request may have started while
    // this one was suspended.
    if (isCurrentListRequest(requestVersion, requestKey)) {
        matches = mergedEntryMatches(matches, bundle.matches, activeList.entries)
    }
    val loadedRoute = bundle.route
    // A list without a Route clears all Route state instead of keeping the previous list's.
    if (loadedRoute == null) {
        if (isCurrentListRequest(requestVersion, requestKey)) {
            persistRoute(null)
            routeError = null
            routeAdvertisements = emptyList()
            routeMap = null
        }
        return
    }
    var nextRoute: ShoppingRouteRecord = loadedRoute
    var routeRefreshError: String? = null
    // Replan only when the loaded Route is missing some pending entries of the list.
    val missingEntries = pendingEntryIdsMissingFrom(activeList, loadedRoute)
    if (isCurrentListRequest(requestVersion, requestKey) && missingEntries.isNotEmpty()) {
        routeBusy = true
        try {
            // The new Route replaces the loaded one by id and starts from the latest picked stop.
            nextRoute = api.buildRoute(
                sessionToken = sessionToken,
                listId = id,
                floor = loadedRoute.floor,
                startPoint = replanStartPoint(loadedRoute, latestPickedStopId),
                entryIds = incrementalReplanEntryIds(loadedRoute, missingEntries, latestPickedStopId),
                replaceRouteId = loadedRoute.id,
            )
        } catch (error: Exception) {
            // Keep the loaded Route and report the failure.
            routeRefreshError = friendlyRouteError(error)
        } finally {
            // This clears the busy flag on both success and failure.
            routeBusy = false
        }
    }
    // If replanning failed, the loaded Route is still stored, with the error shown beside it.
    if (isCurrentListRequest(requestVersion, requestKey)) {
        persistRoute(nextRoute)
        routeError = routeRefreshError
    }
    refreshRouteAdvertisementsInBackground(sessionToken = sessionToken, route = nextRoute)
    if (isCurrentListRequest(requestVersion, requestKey)) {
        refreshRouteMapInBackground(nextRoute, fallbackError = "Could not load this Route's Store map.")
    }
}
