package com.torvarix.app.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.NotificationRecord
import com.torvarix.app.data.ProductSummary
import com.torvarix.app.data.ShoppingListEntryRecord
import com.torvarix.app.data.ShoppingListRecord
import com.torvarix.app.data.StoreMapsApi
import com.torvarix.app.data.StoreSummary
import com.torvarix.app.data.WorkflowApi
import com.torvarix.app.data.local.ShopperLocalStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

class ShopperViewModel(application: Application) : AndroidViewModel(application) {
    val signedIn get() = session.token != null

    private var localStateJob: Job? = null
    private var productSearchJob: Job? = null
    internal val api = WorkflowApi()
    private val mapsApi = StoreMapsApi()
    internal val session = SessionManager(application)
    internal val localStore = ShopperLocalStore(application)

    var mapItemAddBusy by mutableStateOf(false)
        private set
    var storeMapLoading by mutableStateOf(false)
        private set
    var storeMapError: String? by mutableStateOf(null)
        private set
    var huntsLoading by mutableStateOf(false)
        private set
    var huntsError: String? by mutableStateOf(null)
        internal set
    var startingHuntEntryId: Long? by mutableStateOf(null)
        private set
    var huntRequestQuery by mutableStateOf("")
        internal set
    var claimingHuntId: Long? by mutableStateOf(null)
        internal set
    var sightingsLoading by mutableStateOf(false)
        private set
    var sightingsLoadingMore by mutableStateOf(false)
        internal set
    var sightingsError: String? by mutableStateOf(null)
        internal set
    var sightingsHasMore by mutableStateOf(false)
        internal set
    var huntDetailLoading by mutableStateOf(false)
        private set
    var huntDetailError: String? by mutableStateOf(null)
        internal set
    var huntActionBusy by mutableStateOf(false)
        internal set
    var huntActionMessage: String? by mutableStateOf(null)
        internal set

    private var productSearchQuery = ""
    private val seenSurveyCandidates = object : LinkedHashMap<String, ProductSummary>() {}

    // Unread new-list-match notifications in the selected Store.
    val unreadListMatches: List<NotificationRecord>
        get() {
            val store = selectedStore ?: return emptyList()
            return notifications.filter { it.eventType == "new_list_match" && it.readAt == null && it.storeId == store.id }
        }

    val visibleShoppingLists: List<ShoppingListRecord>
        get() = shoppingListsForStore(shoppingLists, selectedStore?.id)

    val entriesNeedingProductSelection: List<ShoppingListEntryRecord>
        get() = entriesRequiringProductSelection(activeList?.entries ?: emptyList(), matches)

    private fun observeLocalState() {
        // Cancelled first so only the current user's local state feeds these counters.
        // collectLatest drops an unfinished update when a newer state arrives.
        localStateJob?.cancel()
        val profile = session.currentUser()
        if (profile != null) {
            val userId = profile.id
            localStateJob = viewModelScope.launch {
                localStore.observe(userId).collectLatest { state ->
                    progressSyncPendingCount = state.pendingCount
                    repeatTripPending = state.repeatTripPending
                }
            }
            return
        }
        // Signed out: nothing is pending locally.
        progressSyncPendingCount = 0
        repeatTripPending = false
        progressSyncError = null
        progressSyncErrorDismissible = false
    }

    fun searchProducts(query: String) {
        productSearchQuery = query.trim()
        productSearchJob?.cancel()
        if (productSearchQuery.isEmpty()) {
            productSuggestions = emptyList()
            productSearchLoading = false
            productSearchError = null
            return
        }
        // The active list's Store takes precedence over the selected Store. With neither,
        // suggestions are cleared without an error.
        val storeId = activeList?.storeId ?: selectedStore?.id
        if (storeId == null) {
            productSuggestions = emptyList()
            productSearchLoading = false
            productSearchError = null
            return
        }
        // Captured once so this job always sends the query it was started for, even if
        // productSearchQuery changes during the delay.
        val searched = productSearchQuery
        productSearchLoading = true
        productSearchError = null
        productSearchJob = viewModelScope.launch {
            // Debounce typing before querying the server.
            delay(250L)
            try {
                val results = api.searchProducts(storeId, searched)
                productSuggestions = results
                for (product in results) {
                    if (!product.surveyLabel.isBlank()) {
                        // Keyed by surveyLookupKey, so a later result with the same key replaces
                        // the earlier product. Re-putting an existing key keeps its original
                        // insertion position.
                        seenSurveyCandidates[surveyLookupKey(product)] = product
                    }
                }
                productSearchError = null
            } catch (e: CancellationException) {
                // Rethrown so a search cancelled by newer typing ends quietly instead of being
                // reported as a failed search.
                throw e
            } catch (e: Exception) {
                productSuggestions = emptyList()
                productSearchError = "Couldn't search products for this Store."
            } finally {
                // Only an active job clears the spinner. A cancelled job has been replaced by a
                // newer search that already set loading to true, and clearing it here would hide
                // that search's progress.
                if (isActive) {
                    productSearchLoading = false
                }
            }
        }
    }

    fun clearProductSearch() {
        // The empty query also cancels any in-flight search job.
        searchProducts("")
    }

    /**
     * Lookup order is the loaded Stores, then the selected Store, then a placeholder. For example,
     * an unknown id 7 gives "Store #7".
     */
    fun storeName(storeId: Long): String =
        stores.firstOrNull { it.id == storeId }?.name
            ?: selectedStore?.takeIf { it.id == storeId }?.name
            ?: "Store #$storeId"

    fun selectStore(store: StoreSummary) {
        applyStoreSelection(store, false)
        refresh()
    }

    fun selectStoreForSharedList(storeId: Long) {
        // Ids of zero or below are ignored. Re-selecting the current Store returns without
        // refreshing.
        if (storeId > 0L) {
            if (selectedStore?.id == storeId) {
                return
            }
            viewModelScope.launch {
                try {
                    // Reload the Store list only when the shared list's Store isn't known yet.
                    val availableStores = if (stores.any { it.id == storeId }) {
                        stores
                    } else {
                        // The fetched list replaces stores even if the shared list's Store is
                        // absent from it.
                        mapsApi.listStores().also { stores = it }
                    }
                    val store = availableStores.firstOrNull { it.id == storeId }
                        ?: throw IllegalStateException("The shared list's Store is no longer available.")
                    applyStoreSelection(store, false)
                    refresh()
                } catch (e: Exception) {
                    sharedListError = e.message ?: "Couldn't open the shared list's Store."
                }
            }
        }
    }
}
