package com.torvarix.app.ui

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.ApiException
import com.torvarix.app.data.EntryMatchesRecord
import com.torvarix.app.data.LoginRequiredException
import com.torvarix.app.data.RouteAdvertisementRecord
import com.torvarix.app.data.ShoppingListEntryRecord
import com.torvarix.app.data.ShoppingListRecord
import com.torvarix.app.data.ShoppingRouteRecord
import com.torvarix.app.data.StoreMapsApi
import com.torvarix.app.data.StoreSummary
import com.torvarix.app.data.WorkflowApi
import com.torvarix.app.data.local.ShopperLocalStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ShopperViewModel(application: Application) : AndroidViewModel(application) {
    private val api = WorkflowApi()
    private val mapsApi = StoreMapsApi()
    private val session: SessionManager
    private val localStore: ShopperLocalStore
    private val prefs: SharedPreferences
    private val cachedMatchesByList = object : LinkedHashMap<Long, Map<Long, EntryMatchesRecord>>() {}

    private var listLoadedAtMs = 0L
    private var listRequestKey: Pair<Long, String>? = null
    private var listRequestVersion = 0
    private var routeAdvertisementJob: Job? = null
    private var routeAdvertisementRequestVersion = 0
    private var routeMapJob: Job? = null
    private var routeMapRequestVersion = 0

    private suspend fun fetchRouteAdvertisements(
        token: String,
        currentRoute: ShoppingRouteRecord,
        onError: (String?) -> Unit
    ): List<RouteAdvertisementRecord> {
        val fallbackMessage = "Sponsored offers are temporarily unavailable."
        return try {
            val response = api.routeAdvertisements(token, currentRoute.id)
            // A successful call clears any earlier error, even when its ads are then dropped
            // below.
            onError(null)
            // A response for a different route is discarded, so the caller gets no ads.
            if (response.routeId != currentRoute.id) emptyList() else response.ads
        } catch (error: ApiException) {
            when (error.status) {
                // A 404 means this route has no ads, so no error is reported.
                404 -> onError(null)
                else -> onError(error.message ?: fallbackMessage)
            }
            emptyList()
        } catch (error: Exception) {
            onError(error.message ?: fallbackMessage)
            emptyList()
        }
    }

    private fun refreshRouteMapInBackground(
        currentRoute: ShoppingRouteRecord,
        failureMessage: String
    ) {
        val cachedRouteMap = routeMap
        // The map already shown belongs to this route's store map, so nothing is reloaded.
        if (cachedRouteMap?.id == currentRoute.storeMapId) return

        // A store map that is already loaded and matches the route is reused without a network
        // call.
        val selectedMap = storeMap?.takeIf { map -> map.id == currentRoute.storeMapId }
        if (selectedMap != null) {
            routeMap = selectedMap
            return
        }

        // Cancelling the previous load keeps at most one map request running.
        routeMapJob?.cancel()
        // Only the newest request may update the map, and only while its route is still shown.
        val requestVersion = ++routeMapRequestVersion
        routeMapJob = viewModelScope.launch {
            try {
                val map = mapsApi.getMap(currentRoute.storeId, currentRoute.storeMapId)
                if (
                    requestVersion == routeMapRequestVersion &&
                    route?.id == currentRoute.id
                ) {
                    routeMap = map
                }
            } catch (error: Exception) {
                if (
                    requestVersion == routeMapRequestVersion &&
                    route?.id == currentRoute.id
                ) {
                    // Clearing the map on failure keeps a map from a different request from
                    // showing next to the error.
                    routeMap = null
                    routeError = error.message ?: failureMessage
                }
            }
        }
    }

    private fun refreshRouteAdvertisementsInBackground(
        token: String,
        currentRoute: ShoppingRouteRecord
    ) {
        routeAdvertisementJob?.cancel()
        val requestVersion = ++routeAdvertisementRequestVersion
        // Ads from the previous route are hidden at once, before the new request finishes.
        routeAdvertisements = emptyList()
        routeAdvertisementJob = viewModelScope.launch {
            var loadError: String? = null
            val loadedAdvertisements = fetchRouteAdvertisements(token, currentRoute) { message ->
                loadError = message
            }
            // Results apply only if no newer request started and the route's list is still active.
            if (
                requestVersion == routeAdvertisementRequestVersion &&
                activeList?.id == currentRoute.shoppingListId
            ) {
                routeAdvertisements = loadedAdvertisements
                routeAdvertisementError = loadError
            }
        }
    }

    private suspend fun replaceEntry(entry: ShoppingListEntryRecord) {
        // Without an active list there is nothing to update, so the entry is dropped.
        val list = activeList ?: return
        val entries = list.entries.map { item -> if (item.id == entry.id) entry else item }
        persistList(list.copy(entries = entries))
    }

    private suspend fun persistList(list: ShoppingListRecord) {
        // The load time goes back to its initial value, as if the list had never been loaded.
        listLoadedAtMs = 0L
        // Nothing is stored locally when no user is signed in.
        session.currentUser()?.let { profile -> localStore.replaceList(profile.id, list) }
    }

    private suspend fun persistRoute(currentRoute: ShoppingRouteRecord) {
        session.currentUser()?.let { profile -> localStore.replaceRoute(profile.id, currentRoute) }
    }

    private suspend fun persistTrip(list: ShoppingListRecord, route: ShoppingRouteRecord) {
        session.currentUser()?.let { profile -> localStore.replace(profile.id, list, route) }
    }

    private fun stashActiveListMatches() {
        val currentList = activeList ?: return
        // Only non-empty matches are stashed, so an empty result never overwrites an earlier cache
        // entry for the list.
        if (matches.isNotEmpty()) cachedMatchesByList[currentList.id] = matches
    }

    private fun requireSignIn() {
        listError = "Sign in from Profile to sync your list."
    }

    private fun requireHuntSignIn() {
        huntsError = "Sign in from Profile to join a hunt."
    }

    private fun handleListError(error: Exception, fallback: String) {
        // A login failure also ends the session before the message is set.
        if (error is LoginRequiredException) session.clear()
        listError =
            if (error is ApiException && error.code == "shopping_list_entry_exists") {
                "That item is already on your list."
            } else {
                friendlyApiErrorMessage(error, fallback)
            }
    }

    private fun friendlyRouteError(error: Exception): String {
        if (error is LoginRequiredException) session.clear()
        // Errors that are not API errors show their own message, or the default text.
        val apiError = error as? ApiException ?: return error.message ?: "Couldn't build the route."
        return when (apiError.code) {
            "map_not_found" -> "This Store does not have an approved map for that floor yet."
            "product_selection_required" -> "Select one product for every item with multiple matches."
            else -> apiError.message ?: "Couldn't build the route."
        }
    }

    /**
     * For entries A, B, C and D this gives "Select a product for A, B and 2 more items."; with
     * three entries it says "1 more item".
     */
    private fun List<ShoppingListEntryRecord>.selectionRequiredMessage(): String {
        val first = take(2).joinToString { it.queryText }
        val hidden = size - 2
        return if (hidden > 0) {
            "Select a product for $first and $hidden more item${if (hidden == 1) "" else "s"}."
        } else {
            "Select a product for $first before building your route."
        }
    }

    /**
     * Besides being the latest request, the session token must still be the one the request used.
     */
    private fun isCurrentListRequest(version: Int, key: Pair<Long, String>): Boolean {
        return isLatestListRequest(version, key) && session.token == key.second
    }

    /**
     * A request is latest only if no newer one started, its key is unchanged and its store is
     * still selected.
     */
    private fun isLatestListRequest(version: Int, key: Pair<Long, String>): Boolean {
        return version == listRequestVersion &&
            listRequestKey == key &&
            selectedStore?.id == key.first
    }

    private fun restoreStore(): StoreSummary? {
        // A stored id alone restores the store; any missing text field becomes empty.
        if (!prefs.contains("selected_store_id")) return null
        return StoreSummary(
            id = prefs.getLong("selected_store_id", 0L),
            name = prefs.getString("selected_store_name", "").orEmpty(),
            chain = prefs.getString("selected_store_chain", "").orEmpty(),
            street = prefs.getString("selected_store_street", "").orEmpty(),
            city = prefs.getString("selected_store_city", "").orEmpty(),
            region = prefs.getString("selected_store_region", "").orEmpty()
        )
    }

    companion object
}
