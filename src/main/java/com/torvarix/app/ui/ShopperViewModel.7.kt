package com.torvarix.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.ApiException
import com.torvarix.app.data.ProductSummary
import com.torvarix.app.data.StoreMapPoint
import com.torvarix.app.data.StoreMapsApi
import com.torvarix.app.data.WorkflowApi
import com.torvarix.app.data.replanStartPoint
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class ShopperViewModel(application: Application) : AndroidViewModel(application) {
    internal val session = SessionManager(application)
    internal val api = WorkflowApi()
    private val mapsApi = StoreMapsApi()
    private var productSearchQuery = ""
    private var productSearchJob: Job? = null
    private var storeSearchJob: Job? = null
    /**
     * Last picked route stop; used to work out the start point when an entry is added and the
     * route is replanned.
     */
    internal var latestPickedStopId: Long? = null

    private fun addEntry(
        text: String,
        selectedProduct: ProductSummary?,
        surveyCandidateKey: String?,
        placementId: Long?,
        rebuildRoute: Boolean,
    ) {
        val query = text.trim()
        val token = session.token ?: run { requireSignIn(); return }
        val list = activeList ?: return
        if (query.isEmpty()) return
        // A map add that rebuilds the route is dropped while another map add or a route build is
        // running.
        if (rebuildRoute && (mapItemAddBusy || routeBusy)) return

        val activeDuplicate = findActiveDuplicate(
            list,
            query,
            selectedProduct?.id,
            surveyCandidateKey,
        )
        if (activeDuplicate != null) {
            setListError("${activeDuplicate.queryText} is already on your list.")
            return
        }

        val currentRoute = route
        // Falls back to the route's floor, then the store map's floor, then "Ground".
        val floor = currentRoute?.floor ?: storeMap?.floor ?: "Ground"
        // Computed before the launch, so the start point reflects the route and last picked stop
        // at the moment of the add, not after the request returns.
        val replanStart = currentRoute?.replanStartPoint(latestPickedStopId)
        if (rebuildRoute) setMapItemAddBusy(true)
        viewModelScope.launch {
            try {
                val newEntry = api.addEntry(
                    token,
                    list.id,
                    query,
                    selectedProduct?.id,
                    surveyCandidateKey,
                    placementId,
                )
                val current = activeList
                // The active list may have changed while the request ran; the new entry is
                // appended only if the same list is still active.
                if (current != null && current.id == list.id) {
                    persistList(current.copy(entries = current.entries + newEntry))
                }
                setListError(null)

                if (rebuildRoute) {
                    // coroutineScope returns only after the block and any child it starts finish,
                    // so the busy flag stays set until then.
                    coroutineScope {
                        // With no current route, the entry is still added but nothing is rebuilt.
                        if (currentRoute != null) {
                            rebuildRouteAfterMapAdd(
                                token = token,
                                listId = list.id,
                                floor = floor,
                                startPoint = replanStart,
                                entryIds = listOf(newEntry.id),
                                appendRouteId = currentRoute.id,
                            )
                        }
                    }
                } else {
                    refreshMatchesAfterAdd(token, list.id)
                }
            } catch (exc: Exception) {
                handleListError(exc, "Couldn't add \"$query\".")
            } finally {
                // The busy flag is cleared here whether the add succeeds or fails.
                if (rebuildRoute) setMapItemAddBusy(false)
            }
        }
    }

    internal suspend fun rebuildRouteAfterMapAdd(
        token: String,
        listId: Long,
        floor: String,
        startPoint: StoreMapPoint?,
        entryIds: List<Long>,
        appendRouteId: Long,
        refreshMatchesOnSelectionError: Boolean = true,
    ) {
        // Entries still waiting for a product pick block the rebuild; the busy flag is never set
        // in that case.
        val selectionEntries = entriesNeedingProductSelection.filter { it.id in entryIds }
        if (selectionEntries.isNotEmpty()) {
            setRouteError(selectionRequiredMessage(selectionEntries))
            return
        }
        setRouteBusy(true)
        setRouteError(null)
        setRouteAdvertisementError(null)
        try {
            val result = api.buildRoute(token, listId, floor, startPoint, entryIds, appendRouteId)
            persistRoute(result)
            refreshRouteAdvertisementsInBackground(token, result)
            refreshRouteMapInBackground(result, "Route updated, but its Store map could not load.")
        } catch (exc: Exception) {
            // Reloading matches lets the product selection show up; if that reload fails, the
            // route error is still shown.
            if (refreshMatchesOnSelectionError && exc is ApiException && exc.code == "product_selection_required") {
                try {
                    loadMatches(token, listId)
                } catch (_: Exception) {
                    // Keep the route error below.
                }
            }
            setRouteError(friendlyRouteError(exc))
        } finally {
            setRouteBusy(false)
        }
    }

    /**
     * Load the catalog of stores the shopping map knows about and keep the current selection,
     * taken from the new list when it is still there.
     */
    private fun loadStores() {
        // Cancels any earlier load so only the latest one keeps running.
        storeSearchJob?.cancel()
        storeSearchJob = viewModelScope.launch {
            try {
                val loaded = mapsApi.listStores()
                setStores(loaded)
                val previous = selectedStore
                setSelectedStore(stores.firstOrNull { it.id == previous?.id } ?: previous)
            } catch (_: Exception) {
                // Store picker failures stay quiet.
            }
        }
    }

    private fun clearProductSuggestions() {
        // Stops a running search before the suggestions are emptied.
        productSearchJob?.cancel()
        productSearchQuery = ""
        setProductSuggestions(emptyList())
        setProductSearchLoading(false)
        setProductSearchError(null)
    }

}
