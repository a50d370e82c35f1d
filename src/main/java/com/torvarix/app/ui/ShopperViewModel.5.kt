package com.torvarix.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.LoginRequiredException
import com.torvarix.app.data.ProductSummary
import com.torvarix.app.data.ShoppingListBundleRecord
import com.torvarix.app.data.WorkflowApi
import kotlinx.coroutines.launch

class ShopperViewModel(application: Application) : AndroidViewModel(application) {
    private var listLoadedAtMs = 0L
    private var listRequestVersion = 0
    private var listRequestKey: Pair<Long, String>? = null
    private val api = WorkflowApi()
    private val session = SessionManager(application)

    fun refresh() {
        // Without a selected store nothing is refreshed.
        val store = selectedStore ?: return
        refreshStoreMap()
        refreshHunts(store)
        val token = session.token
        // No token or a non-positive store id stops before any list or notification call.
        if (token == null || store.id <= 0) {
            listLoading = false
            listError = if (token == null) "Sign in to sync your list and build a route." else "Choose a live store to sync your list."
            return
        }
        refreshNotifications(token)
        val requestKey = store.id to token
        // The same store and token already loading: skip, so repeated refreshes do not start
        // parallel loads.
        if (listLoading && listRequestKey == requestKey) return
        // Each launch captures its own version, letting results from an earlier request be told
        // apart from the current one.
        val requestVersion = ++listRequestVersion
        listRequestKey = requestKey
        listLoading = true

        viewModelScope.launch {
            try {
                val fetchedBundle: ShoppingListBundleRecord = loadStoreBundle(token, store.id)
                val fetchedList = fetchedBundle.list
                importLegacyListOnce(token, fetchedList.id)
                // A superseded request leaves the list state alone but still hydrates details.
                if (isCurrentListRequest(requestVersion, requestKey)) {
                    // An empty lists field falls back to the fetched list alone.
                    val baseLists = fetchedBundle.lists.ifEmpty { listOf(fetchedList) }
                    shoppingLists = mergeCachedListEntries(baseLists, shoppingLists, fetchedList.id)
                    publishActiveList(fetchedList)
                    listError = null
                }
                hydrateListDetails(token, fetchedBundle, requestVersion, requestKey)
                if (isCurrentListRequest(requestVersion, requestKey)) {
                    listLoadedAtMs = System.currentTimeMillis()
                }
            } catch (error: LoginRequiredException) {
                // The session is cleared only for the current request.
                if (isCurrentListRequest(requestVersion, requestKey)) {
                    session.clear()
                    activeList = null
                    listError = error.message
                }
            } catch (error: Exception) {
                if (isCurrentListRequest(requestVersion, requestKey)) {
                    listError = error.message ?: "Could not load your shopping list."
                }
            } finally {
                // Only the newest request clears the loading flag and key, so an older request
                // that finishes late cannot hide the spinner of a newer one.
                if (isLatestListRequest(requestVersion, requestKey)) {
                    listLoading = false
                    listRequestKey = null
                }
            }
        }
    }

    fun addEntry(text: String) {
        addEntry(text, null)
    }

    fun addProduct(product: ProductSummary) {
        // Products with a survey label are added by that label without linking the catalog product.
        addEntry(
            product.surveyLabel.ifBlank { product.name },
            if (product.id > 0 && product.surveyLabel.isBlank()) product else null,
            product.surveyCandidateKey,
            product.placementId,
        )
    }

    fun addMapEntry(text: String) {
        addEntry(text, null, rebuildRoute = true)
    }

    fun addMapProduct(product: ProductSummary) {
        // Same as addProduct, but also rebuilds the route.
        addEntry(
            product.surveyLabel.ifBlank { product.name },
            if (product.id > 0 && product.surveyLabel.isBlank()) product else null,
            product.surveyCandidateKey,
            product.placementId,
            true,
        )
    }

    private val recordedAdvertisementImpressions = mutableSetOf<Pair<Long, Long>>()

    /** Records one impression per advertisement on the current route. A successfully
     * recorded impression is not sent again; a failed one may be retried later. */
    fun recordAdvertisementImpressions() {
        val token = session.token ?: return
        val activeRoute = route ?: return
        routeAdvertisements.forEach { advertisement ->
            val key = activeRoute.id to advertisement.id
            // The key is claimed before the request is sent, so a repeat call during an in-flight
            // send cannot record the same impression twice; it is released on failure so a later
            // call retries it.
            if (!recordedAdvertisementImpressions.add(key)) return@forEach
            viewModelScope.launch {
                try {
                    api.recordRouteAdvertisementEvent(token, activeRoute.id, advertisement.id, "impression")
                } catch (error: Exception) {
                    recordedAdvertisementImpressions.remove(key)
                }
            }
        }
    }
}
