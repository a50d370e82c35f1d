package com.torvarix.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.NotificationRecord
import com.torvarix.app.data.ShoppingListEntryRecord
import com.torvarix.app.data.WorkflowApi
import com.torvarix.app.data.incrementalReplanEntryIds
import com.torvarix.app.data.replanStartPoint
import kotlinx.coroutines.launch

class ShopperViewModel(application: Application) : AndroidViewModel(application) {
    private val session: SessionManager
    private val api = WorkflowApi()
    private var latestPickedStopId: Long? = null

    fun openListMatch(notification: NotificationRecord) {
        val token = session.token
        if (token == null) {
            requireSignIn()
            return
        }
        val listId = notification.shoppingListId
        viewModelScope.launch {
            try {
                val updated = api.markNotification(token, notification.id, true)
                setNotifications(notifications.map { if (it.id == updated.id) updated else it })
                if (listId == null) {
                    refreshCurrentList(true)
                } else if (activeList?.id == listId) {
                    refreshCurrentList(true)
                } else {
                    selectShoppingList(listId)
                }
            } catch (error: Exception) {
                handleListError(error, "Couldn't open this new match.")
            }
        }
    }

    fun selectCandidate(entry: ShoppingListEntryRecord, productId: Long?) {
        val token = session.token
        if (token == null) {
            requireSignIn()
            return
        }
        val list = activeList ?: return
        viewModelScope.launch {
            replaceEntry(entry.copy(product_id = productId))
            try {
                val updated = api.selectEntryProduct(token, list.id, entry.id, productId)
                replaceEntry(updated)
                loadMatches(token, list.id)
                setListError(null)
                setRouteError(null)
            } catch (error: Exception) {
                replaceEntry(entry)
                handleListError(error, "Couldn't select that product.")
            }
        }
    }

    fun selectMapCandidate(entry: ShoppingListEntryRecord, productId: Long) {
        val token = session.token
        if (token == null) {
            requireSignIn()
            return
        }
        val list = activeList ?: return
        // A second tap while an add or a route rebuild is running is dropped, so two rebuilds
        // never overlap.
        if (mapItemAddBusy || routeBusy) return
        val activeRoute = route
        // Floor falls back from the route to the store map, then to "Ground".
        val routeFloor = activeRoute?.floor ?: storeMap?.floor ?: "Ground"
        // The route, floor and replan origin are captured at tap time, before the coroutine runs,
        // so later route changes don't alter this rebuild.
        val origin = activeRoute?.replanStartPoint(latestPickedStopId)
        setMapItemAddBusy(true)
        viewModelScope.launch {
            // The entry shows the new product at once and is restored to its previous value if the
            // request fails.
            replaceEntry(entry.copy(product_id = productId))
            try {
                try {
                    val updated = api.selectEntryProduct(token, list.id, entry.id, productId)
                    replaceEntry(updated)
                    loadMatches(token, list.id)
                    setListError(null)
                    val entryIds = when (activeRoute) {
                        null -> listOf(entry.id)
                        else -> activeRoute.incrementalReplanEntryIds(listOf(entry.id), latestPickedStopId) ?: listOf(entry.id)
                    }
                    if (activeRoute != null) {
                        rebuildRouteAfterMapAdd(token, list.id, routeFloor, origin, entryIds, activeRoute.id)
                    }
                } catch (error: Exception) {
                    replaceEntry(entry)
                    handleListError(error, "Couldn't select that product.")
                }
            } finally {
                setMapItemAddBusy(false)
            }
        }
    }

}
