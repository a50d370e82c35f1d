/*
 * Records a route-stop status change locally. It checks the status, the current route and the
 * stop, then supersedes mutations under that stop's key and queues a pending mutation. That
 * mutation stores the stop's and entry's prior state before the list and route are persisted with
 * overlays.
 */
package com.torvarix.app.data.local

internal suspend fun ShopperLocalStore.writeRouteStopStatus(
    status: String,
    userId: Long,
    routeId: Long,
    routeStopId: Long,
    mutationId: String,
): String {
    require(status in setOf("pending", "picked", "skipped")) {
        "Unsupported route-stop status"
    }
    val models = currentModels(userId)
    val route = models.route ?: throw IllegalArgumentException("No local route to update")
    require(route.id == routeId) {
        "Shopping route changed before the update"
    }
    val stop = route.stops.find { stop -> stop.id == routeStopId }
        ?: throw IllegalArgumentException("Route stop is no longer available")
    // Allowed changes are the same status again, pending to picked or skipped, or either of those
    // back to pending. Picked to skipped is rejected until the stop is restored to pending.
    require(stop.status == status || stop.status == "pending" && status in setOf("picked", "skipped") || stop.status in setOf("picked", "skipped") && status == "pending") {
        "Restore the route stop before choosing another result"
    }
    // With no list or no matching entry, the previous completion is recorded as false with a null
    // completedAt.
    val sourceEntry = models.list?.entries?.find { entry -> entry.id == stop.shoppingListEntryId }
    val now = nextMutationTimestamp(userId)
    val entityKey = ShopperLocalStore.routeStopEntityKey(routeId, routeStopId)
    dao.supersedeMutations(userId, entityKey)
    dao.insertMutation(
        ShopperMutationEntity(
            mutationId = mutationId,
            userId = userId,
            kind = "route_stop_status",
            entityKey = entityKey,
            listId = route.shoppingListId,
            routeId = routeId,
            stopId = routeStopId,
            entryId = stop.shoppingListEntryId,
            targetValue = status,
            previousStopStatus = stop.status,
            previousEntryCompleted = sourceEntry?.completedAt != null,
            previousCompletedAt = sourceEntry?.completedAt,
            state = "pending",
            attemptCount = 0,
            createdAtMs = now,
            lastError = null,
            lastAttemptAtMs = null,
        ),
    )
    persistWithOverlays(userId, models.list, route)
    return mutationId
}
