package com.torvarix.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.ApiException
import com.torvarix.app.data.HuntRecord
import com.torvarix.app.data.RouteStopRecord
import com.torvarix.app.data.ShoppingListEntryRecord
import com.torvarix.app.data.WorkflowApi
import com.torvarix.app.data.local.ShopperLocalStore
import com.torvarix.app.data.local.ShopperSyncScheduler
import kotlinx.coroutines.launch

/**
 * ViewModel for the signed-in shopper hub.
 */
class ShopperViewModel(application: Application) : AndroidViewModel(application) {
    private var latestPickedStopId: Long? = null
    private val api = WorkflowApi()
    private lateinit var session: SessionManager
    private lateinit var localStore: ShopperLocalStore

    fun buildRoute(floor: String, onReady: () -> Unit) {
        val token = session.token ?: return requireSignIn()
        val list = activeList ?: return
        // Prevents overlapping builds. The flag is cleared in finally, so a failed build never
        // leaves it stuck.
        if (routeBusy) return
        // Checked before any network call.
        if (entriesNeedingProductSelection.isNotEmpty()) {
            routeError = selectionRequiredMessage(entriesNeedingProductSelection)
            return
        }
        routeBusy = true
        routeError = null
        routeAdvertisementError = null
        viewModelScope.launch {
            try {
                val builtRoute = api.buildRoute(token, list.id, floor)
                persistRoute(builtRoute)
                refreshRouteAdvertisementsInBackground(token, builtRoute)
                refreshRouteMapInBackground(
                    route = builtRoute,
                    failureMessage = "Route built, but its Store map could not load.",
                )
                // Called only after the route has been persisted.
                onReady()
            } catch (e: Exception) {
                // When the server says products still need choosing, matches are reloaded first so
                // the list reflects that. A failed reload is ignored so the route error below is
                // still set.
                if (
                    e is ApiException &&
                    e.code == "product_selection_required"
                ) {
                    // Refresh matches quietly before replacing this button's message.
                    try {
                        loadMatches(token, list.id)
                    } catch (_: Exception) {
                    }
                }
                routeError = friendlyRouteError(e)
            } finally {
                routeBusy = false
            }
        }
    }

    fun updateStop(stop: RouteStopRecord, status: String) {
        if (session.token == null) return requireSignIn()
        val userId = session.currentUser()?.id ?: return requireSignIn()
        val currentRoute = route ?: return
        // Any other status is dropped without an error.
        if (status !in setOf("pending", "picked", "skipped")) return

        // Record selection on the device then sync it in the background.
        routeError = null
        routeAdvertisementError = null
        viewModelScope.launch {
            try {
                // The status is stored on the device before the sync is scheduled. If storing
                // fails, no sync is queued and the error is shown.
                localStore.enqueueRouteStopStatus(
                    userId = userId,
                    routeId = currentRoute.id,
                    stopId = stop.id,
                    status = status,
                )
                // Only a "picked" status records the stop. Moving the same stop back to another
                // status clears it, while a change on a different stop keeps the earlier value.
                // This runs only after the local enqueue succeeds.
                latestPickedStopId = when {
                    status == "picked" -> stop.id
                    latestPickedStopId == stop.id -> null
                    else -> latestPickedStopId
                }
                ShopperSyncScheduler.enqueue(getApplication(), userId)
                listError = null
            } catch (e: Exception) {
                routeError = friendlyRouteError(e)
            }
        }
    }

    fun repeatTrip() {
        if (session.token == null) return requireSignIn()
        val userId = session.currentUser()?.id ?: return requireSignIn()
        val list = activeList ?: return
        // Repeating needs a completed route built for the active list. A route for another list is
        // ignored.
        val currentRoute = route
            ?.takeIf { it.shoppingListId == list.id && it.status == "completed" }
            ?: return
        if (repeatTripPending) return

        routeError = null
        viewModelScope.launch {
            try {
                localStore.enqueueRepeatTrip(
                    userId = userId,
                    shoppingListId = list.id,
                    sourceRouteId = currentRoute.id,
                    floor = currentRoute.floor,
                )
                ShopperSyncScheduler.enqueue(getApplication(), userId)
            } catch (e: Exception) {
                routeError = friendlyRouteError(e)
            }
        }
    }

    fun startHunt(
        entry: ShoppingListEntryRecord,
        onReady: (HuntRecord) -> Unit = {},
    ) {
        val token = session.token ?: return requireSignIn()
        val list = activeList ?: return
        // One hunt start at a time across all entries. The id is cleared in finally whatever the
        // outcome.
        if (startingHuntEntryId != null) return
        startingHuntEntryId = entry.id
        viewModelScope.launch {
            try {
                val hunt = api.createHunt(token, list.id, entry.id)
                listError = null
                selectedStore?.let { refreshHunts(it) }
                onReady(hunt)
            } catch (e: ApiException) {
                if (e.code == "hunt_already_open") {
                    listError = "A hunt is already open for ${entry.queryText}."
                } else {
                    handleListError(e, "Couldn't start the hunt.")
                }
            } catch (e: Exception) {
                handleListError(e, "Couldn't start the hunt.")
            } finally {
                startingHuntEntryId = null
            }
        }
    }
}
