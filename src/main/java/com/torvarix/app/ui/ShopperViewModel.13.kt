package com.torvarix.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.ShoppingListEntryRecord
import com.torvarix.app.data.WorkflowApi
import com.torvarix.app.data.incrementalReplanEntryIds
import com.torvarix.app.data.replanStartPoint
import com.torvarix.app.data.representsEntry
import com.torvarix.app.data.local.ShopperLocalStore
import com.torvarix.app.data.local.ShopperSyncScheduler
import kotlinx.coroutines.launch

class ShopperViewModel(application: Application) : AndroidViewModel(application) {
    private var latestPickedStopId: Long? = null
    private val api = WorkflowApi()
    private val session = SessionManager(application)
    private val localStore = ShopperLocalStore.get(application)

    fun reportNotHere(entry: ShoppingListEntryRecord, placementId: Long) {
        // Ignores non-positive placement ids and a second tap while a report is in flight.
        if (placementId <= 0L || placementAnswerBusy) return
        placementAnswerBusy = true
        placementAnswerMessage = null
        placementAnswerId = placementId
        viewModelScope.launch {
            try {
                // The hunt starts only after the server accepts the "not here" answer. If the call
                // throws, only the error message is shown.
                api.confirmPlacement(session.token, placementId, false)
                startHunt(entry)
                placementAnswerMessage = "Thanks — asking shoppers in the store now."
                session.token?.let { token -> activeList?.id?.let { refreshMatchesAfterAdd(token, it) } }
            } catch (e: Exception) {
                placementAnswerMessage = e.message ?: "Could not send that report."
            } finally {
                placementAnswerBusy = false
            }
        }
    }

    fun toggleEntry(entry: ShoppingListEntryRecord) {
        if (session.token == null) { requireSignIn(); return }
        val userId = session.currentUser()?.id ?: run { requireSignIn(); return }
        val list = activeList ?: return
        // A route for a different list is ignored.
        val currentRoute = route.takeIf { it?.shoppingListId == list.id }
        val stop = currentRoute?.stops?.firstOrNull { it.shoppingListEntryId == entry.id }
        val wasCompleted = entry.completedAt != null || stop?.status == "picked"

        if (stop != null) {
            // A picked, skipped or already completed stop goes back to pending. Any other status
            // becomes picked.
            val nextStatus = if (stop.status == "picked" || stop.status == "skipped" || wasCompleted) "pending" else "picked"
            updateStop(stop, nextStatus)
            return
        }

        viewModelScope.launch {
            try {
                localStore.enqueueEntryCompletion(userId, list.id, entry.id, completed = !wasCompleted)
                ShopperSyncScheduler.enqueue(getApplication<Application>(), userId)
                listError = null
            } catch (e: Exception) {
                handleListError(e, "Couldn't update ${entry.queryText}.")
            }
        }
    }

    fun setAllEntriesCompleted(completed: Boolean) {
        if (session.token == null) { requireSignIn(); return }
        val userId = session.currentUser()?.id ?: run { requireSignIn(); return }
        val list = activeList ?: return
        // Only entries not already in the target state. With nothing to change, no write or sync
        // happens.
        val pending = list.entries.filter { (it.completedAt != null) != completed }
        if (pending.isEmpty()) return
        val currentRoute = route.takeIf { it?.shoppingListId == list.id }
        val stopsByEntry = (currentRoute?.stops ?: emptyList()).associateBy { it.shoppingListEntryId }
        viewModelScope.launch {
            try {
                if (currentRoute != null) {
                    pending.forEach { entry ->
                        val stop = stopsByEntry[entry.id]
                        // Entries with a route stop change through the stop status. Entries
                        // without one change their completion directly.
                        if (stop != null) {
                            localStore.updateStopStatus(
                                userId = userId,
                                shoppingListId = list.id,
                                routeId = currentRoute.id,
                                stopId = stop.id,
                                status = if (completed) "picked" else "pending",
                            )
                        } else if (completed) {
                            localStore.updateEntryCompletion(userId, list.id, entry.id, true, null)
                        } else {
                            localStore.updateEntryCompletion(userId, list.id, entry.id, false, null)
                        }
                    }
                    ShopperSyncScheduler.enqueue(getApplication<Application>(), userId)
                } else {
                    pending.forEach { entry ->
                        localStore.enqueueEntryCompletion(userId, list.id, entry.id, completed)
                    }
                    ShopperSyncScheduler.enqueue(getApplication<Application>(), userId)
                }
                listError = null
            } catch (e: Exception) {
                handleListError(e, "Couldn't update all items.")
            }
        }
    }

    fun deleteEntry(entry: ShoppingListEntryRecord) {
        val token = session.token ?: run { requireSignIn(); return }
        val list = activeList ?: return
        val beforeEntries = list.entries
        val currentRoute = route?.takeIf {
            it.shoppingListId == list.id &&
                it.status == "in_progress" &&
                representsEntry(it, entry.id)
        }
        val floor = currentRoute?.floor ?: storeMap?.floor ?: "Ground"
        val startPoint = currentRoute?.let { replanStartPoint(it, latestPickedStopId) }
        // The replan inputs are captured before the coroutine starts, so they use the route and
        // last picked stop as they stood when delete was tapped. The deleted entry is dropped from
        // the ids sent to the replan.
        val entryIds = currentRoute?.let { hunt ->
            incrementalReplanEntryIds(hunt, emptyList(), latestPickedStopId)?.filter { it != entry.id }
        }.orEmpty()

        // Matches for the entry are cleared right away and are not restored if the server delete
        // fails.
        matches = matches - entry.id
        viewModelScope.launch {
            // Remove the entry locally first and restore it if the server delete fails.
            persistList(list.copy(entries = beforeEntries.filterNot { it.id == entry.id }))
            try {
                api.deleteEntry(token, list.id, entry.id)
                listError = null
            } catch (e: Exception) {
                persistList(list.copy(entries = beforeEntries))
                handleListError(e, "Couldn't delete ${entry.queryText}.")
                // On failure the restored list stays and the route is left unchanged.
                return@launch
            }
            // Replan only when an in-progress route covered this entry and other entries are still
            // left to route.
            if (currentRoute != null && entryIds.isNotEmpty()) {
                rebuildRouteAfterMapAdd(token, list.id, floor, startPoint, entryIds, currentRoute.id)
            }
        }
    }

}
