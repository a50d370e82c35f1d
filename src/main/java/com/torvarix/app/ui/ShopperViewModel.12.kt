package com.torvarix.app.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.ProductSummary
import com.torvarix.app.data.ShoppingListEntryRecord
import com.torvarix.app.data.StoreMapPoint
import com.torvarix.app.data.WorkflowApi
import com.torvarix.app.data.incrementalReplanEntryIds
import com.torvarix.app.data.replanStartPoint
import kotlinx.coroutines.launch

class ShopperViewModel(
    application: Application,
    internal val session: SessionManager
) : AndroidViewModel(application) {
    internal var latestPickedStopId: Long? = null
    internal val api = WorkflowApi()

    var placementAnswerBusy by mutableStateOf(false)
        private set
    var placementAnswerMessage by mutableStateOf<String?>(null)
        private set
    var placementAnswerId by mutableStateOf(0L)
        private set

    fun chooseEntryProduct(
        entry: ShoppingListEntryRecord,
        product: ProductSummary
    ) {
        val token = session.token
        if (token == null) {
            requireSignIn()
            return
        }
        val listRecord = activeList ?: return
        if (mapItemAddBusy || routeBusy) return

        val optimistic = entryWithProductChoice(entry, product)
        val currentRoute = route
        val floor = currentRoute?.floor ?: storeMap?.floor ?: "Ground"
        // The start point and floor are captured before launching, so the replan uses the route
        // and picked stop as they were when the user chose the product.
        val start = currentRoute?.replanStartPoint(latestPickedStopId)
        val isRoutedSwap = currentRoute != null
        // Only swaps on a routed list hold the map-add busy flag; the check above then rejects
        // further choices until the rebuild finishes.
        if (isRoutedSwap) setMapItemAddBusy(true)

        viewModelScope.launch {
            // Show the choice right away; it is rolled back if the request fails.
            replaceEntry(optimistic)
            try {
                val saved = api.chooseEntryProduct(token, listRecord.id, entry.id, product)
                replaceEntry(saved)
                loadMatches(token, listRecord.id)
                setListError(null)
                setRouteError(null)
                if (currentRoute != null) {
                    val changedEntryIds = incrementalReplanEntryIds(
                        route = currentRoute,
                        explicitEntryIds = listOf(entry.id),
                        selectedStopId = latestPickedStopId
                    )
                    rebuildRouteAfterMapAdd(
                        token = token,
                        listId = listRecord.id,
                        floor = floor,
                        start = start,
                        changedEntryIds = changedEntryIds,
                        previousVersion = currentRoute.id
                    )
                }
            } catch (error: Exception) {
                // Rolls back to the entry as it was before the optimistic update, so a failed
                // request leaves no trace of the choice.
                replaceEntry(entry)
                handleListError(error, "Couldn't choose ${product.name}.")
            } finally {
                if (isRoutedSwap) setMapItemAddBusy(false)
            }
        }
    }

    /**
     * The busy state and message are shared, so each placement shows them only while it owns
     * placementAnswerId.
     */
    fun placementAnswerBusyFor(placementId: Long): Boolean =
        placementAnswerBusy && placementAnswerId == placementId

    fun placementAnswerMessageFor(placementId: Long): String? =
        placementAnswerMessage?.takeIf { placementAnswerId == placementId }

    fun clearPlacementAnswer() {
        placementAnswerMessage = null
        placementAnswerId = 0L
    }

    fun answerPlacement(
        placementId: Long,
        present: Boolean,
        point: StoreMapPoint? = null,
        mapNodeId: String? = null
    ) {
        // Zero is the cleared state of placementAnswerId, so non-positive ids are rejected, and
        // only one answer can be in flight at a time.
        if (placementId <= 0L || placementAnswerBusy) return
        placementAnswerBusy = true
        placementAnswerMessage = null
        placementAnswerId = placementId
        viewModelScope.launch {
            try {
                val receipt = api.confirmPlacement(
                    token = session.token,
                    placementId = placementId,
                    present = present,
                    x = point?.x,
                    y = point?.y,
                    mapNodeId = mapNodeId
                )
                // Order matters: a relocation outranks points, and an earlier pin without points
                // only reads as already pinned when the user is signed in.
                placementAnswerMessage = when {
                    receipt.relocated -> "Thanks — the map now shows it where you put it."
                    point != null && receipt.pointsAwarded > 0 ->
                        "Thanks, +${receipt.pointsAwarded} points. Whoever takes the hunt will start there."
                    point != null && session.token == null ->
                        "Thanks. Sign in next time and pins like this earn points."
                    point != null -> "Thanks — you have already pinned this one."
                    present -> "Thanks — marked as here."
                    else -> null
                }
                // The token is read again after the request, so matches refresh only if a session
                // and an active list exist at that point.
                val token = session.token
                val listRecord = activeList
                if (token != null && listRecord != null) {
                    refreshMatchesAfterAdd(token, listRecord.id)
                }
            } catch (error: Exception) {
                placementAnswerMessage = error.message ?: "Could not send that answer."
            } finally {
                placementAnswerBusy = false
            }
        }
    }

}
