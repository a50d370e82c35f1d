package com.torvarix.app.ui

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import com.torvarix.app.data.ApiException
import com.torvarix.app.data.ShoppingListBundleRecord
import com.torvarix.app.data.ShoppingListRecord
import com.torvarix.app.data.ShoppingRouteRecord
import com.torvarix.app.data.WorkflowApi
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class ShopperViewModel(
  application: Application,
  private val deviceId: String,
  private val prefs: SharedPreferences,
) : AndroidViewModel(application) {
  private val api = WorkflowApi()
  internal suspend fun loadMatches(token: String, listId: Long) {
    // Read before the network call so the merge uses the matches held when loading began.
    val existing = matches
    val loaded = api.matches(token, listId)
    matches = mergedEntryMatches(existing, loaded, activeList?.entries ?: emptyList())
  }

  internal suspend fun refreshMatchesAfterAdd(token: String, listId: Long) {
    try {
      loadMatches(token, listId)
    } catch (error: Exception) {
      // The add already succeeded, so a failed refresh only sets a message.
      listError = "Item added, but Store matches could not refresh."
    }
  }

  private suspend fun publishActiveList(list: ShoppingListRecord) {
    if (activeList?.id == list.id) {
      persistList(list)
      return
    }
    // Stashed before being cleared so the previous list's matches are kept.
    stashActiveListMatches()
    matches = emptyMap()
    route = null
    routeAdvertisements = emptyList()
    routeMap = null
    routeError = null
    routeAdvertisementError = null
    persistTrip(list, null)
  }

  private suspend fun hydrateListDetails(
    token: String,
    bundle: ShoppingListBundleRecord,
    version: Int,
    key: Pair<Long, String>,
  ) {
    coroutineScope {
    }
  }

  private suspend fun importLegacyListOnce(token: String, listId: Long) {
    val key = "device_imported_for_list_$listId"
    if (prefs.getBoolean(key, false)) return
    try {
      api.importDeviceList(token, listId, deviceId)
    } catch (error: ApiException) {
      // An already-imported reply counts as success, so the flag below is still set; any other
      // error propagates and leaves it unset for a retry.
      if (error.code != "device_list_already_imported") throw error
    }
    prefs.edit().putBoolean(key, true).apply()
  }
  private suspend fun loadStoreBundle(token: String, storeId: Long): ShoppingListBundleRecord {
    val lists = try {
      // A successful bundle call returns from here, so the steps below run only after a 404 from
      // the bundle endpoint.
      return api.listBundle(token, storeId, activeList?.id)
    } catch (error: ApiException) {
      if (error.status != 404) throw error
      api.lists(token, storeId, "active")
    }
    // Keeps the current active list if the store has it, else the first one, else creates a list.
    val selected = lists.firstOrNull { activeList?.id == it.id } ?: lists.firstOrNull() ?: api.createList(token, storeId)
    importLegacyListOnce(token, selected.id)
    val refreshed = api.list(token, selected.id)
    // Swaps in the refreshed copy, or prepends it when it is not among the lists.
    val accessible = if (lists.any { it.id == refreshed.id }) lists.map { if (it.id == refreshed.id) refreshed else it } else listOf(refreshed) + lists
    val persistedMatches = api.matches(token, refreshed.id)
    val activeRoute = fetchActiveRoute(token, refreshed.id)
    return ShoppingListBundleRecord(
      accessible,
      refreshed,
      persistedMatches,
      activeRoute,
    )
  }

  private suspend fun exactListBundle(token: String, storeId: Long, listId: Long): ShoppingListBundleRecord {
    val bundle = api.listBundle(token, storeId, listId)
    // The bundle may hold a different list than the one asked for; the exact list, its matches and
    // its route are then fetched concurrently, keeping the bundle's list set.
    if (bundle.list.id == listId) return bundle
    return coroutineScope {
      val activeList = async { api.list(token, listId) }
      val matches = async { api.matches(token, listId) }
      val route = async { fetchActiveRoute(token, listId) }
      ShoppingListBundleRecord(
        bundle.lists,
        activeList.await(),
        matches.await(),
        route.await(),
      )
    }
  }

  /** A 404 means the list has no active route. */
  internal suspend fun fetchActiveRoute(token: String, listId: Long): ShoppingRouteRecord? {
    return try {
      api.activeRoute(token, listId)
    } catch (error: ApiException) {
      if (error.status != 404) throw error
      null
    }
  }

}
