/*
 * Sends one locally queued shopper mutation to the workflow API, chosen by its kind, and wraps the
 * reply in a ShopperMutationRemoteResponse. An entry completion also brings the list's active
 * route in line: with no active route only the entry is returned, an entry with no stop may
 * trigger an incremental replan, and otherwise the matching stop's status is updated. Each API
 * call within one mutation gets its own idempotency key built from mutationId plus a distinct
 * suffix.
 */
package com.torvarix.app.data.local

import com.torvarix.app.data.ApiException
import com.torvarix.app.data.WorkflowApi
import com.torvarix.app.data.incrementalReplanEntryIds
import com.torvarix.app.data.replanStartPoint
import com.torvarix.app.data.representsEntry

class WorkflowShopperMutationRemote(
    private val api: WorkflowApi = WorkflowApi(),
) : ShopperMutationRemote {
    /**
     * An unknown kind throws IllegalStateException, and route_stop_status needs both routeId and
     * stopId to be non-null or requireNotNull throws.
     */
    override suspend fun apply(token: String, mutation: ShopperMutationEntity): ShopperMutationRemoteResponse = when (mutation.kind) {
        "entry_completion" -> applyEntryCompletion(token, mutation)
        "route_stop_status" -> api.updateStop(token, requireNotNull(mutation.routeId), requireNotNull(mutation.stopId), mutation.targetValue, mutation.mutationId)
            .let { ShopperMutationRemoteResponse(route = it) }
        "repeat_trip" -> {
            val result = api.repeatTrip(token, mutation.listId, mutation.targetValue, mutation.mutationId)
            ShopperMutationRemoteResponse(list = result.list, route = result.route)
        }
        else -> error("Unsupported shopper mutation: ${mutation.kind}")
    }

    private suspend fun applyEntryCompletion(token: String, mutation: ShopperMutationEntity): ShopperMutationRemoteResponse {
        // toBooleanStrict accepts only "true" or "false"; any other targetValue throws before any
        // API call is made.
        val completed = mutation.targetValue.toBooleanStrict()
        val entry = api.setEntryCompleted(token, mutation.listId, mutation.entryId, completed, mutation.mutationId)
        // A 404 here means the list has no active route; every other API error is rethrown after
        // the entry has already been changed.
        val route = try {
            api.activeRoute(token, mutation.listId)
        } catch (error: ApiException) {
            // No active route for this list: only the entry changed.
            if (error.status == 404) {
                return ShopperMutationRemoteResponse(entry = entry)
            }
            throw error
        }
        val stop = route.stops.find { candidate -> candidate.shoppingListEntryId == mutation.entryId }
        if (stop == null) {
            // A rebuild is attempted only when the entry is being marked not completed and the
            // route does not already represent it; the new stops are appended to the existing
            // route id.
            val currentRoute = if (completed || route.representsEntry(mutation.entryId)) {
                route
            } else {
                try {
                    api.buildRoute(
                        token = token,
                        listId = mutation.listId,
                        floor = route.floor,
                        startPoint = route.replanStartPoint(),
                        entryIds = route.incrementalReplanEntryIds(listOf(mutation.entryId)),
                        appendRouteId = route.id,
                    )
                } catch (error: ApiException) {
                    // A permanent route input failure falls back to the unchanged route so the
                    // entry result is still returned; other failures propagate.
                    if (!error.isPermanentRouteInputFailure()) { throw error }
                    route
                }
            }
            return ShopperMutationRemoteResponse(entry = entry, route = currentRoute)
        }
        val targetStatus = if (completed) "picked" else "pending"
        // The stop already has the wanted status, so no update call is made.
        if (stop.status == targetStatus) {
            return ShopperMutationRemoteResponse(entry = entry, route = route)
        }
        // A skipped stop is first put back to pending before it is marked picked.
        if (stop.status == "skipped" && targetStatus == "picked") {
            api.updateStop(
                token = token,
                routeId = route.id,
                stopId = stop.id,
                status = "pending",
                idempotencyKey = "${mutation.mutationId}-route-reset",
            )
        }
        // The "-route" suffix keeps this key distinct from the "-route-reset" key used above for
        // the same mutation.
        val updatedRoute = api.updateStop(token, route.id, stop.id, targetStatus, "${mutation.mutationId}-route")
        return ShopperMutationRemoteResponse(entry = entry, route = updatedRoute)
    }
}
