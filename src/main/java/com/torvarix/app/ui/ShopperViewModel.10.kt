package com.torvarix.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.ShoppingListRecord
import com.torvarix.app.data.WorkflowApi
import kotlinx.coroutines.launch

class ShopperViewModel(application: Application) : AndroidViewModel(application) {
    private val session = SessionManager(application.applicationContext)
    private val api = WorkflowApi()
    private val cachedMatchesByList = CachedMatchesByList()
    private var listRequestVersion = 0
    private var listRequestKey: Pair<Long, String>? = null
    private var listLoadedAtMs: Long = 0L

    fun refreshCurrentList(force: Boolean = false) {
        // Skips the refresh unless forced, no list is open, it was never loaded, or it loaded 60
        // seconds or more ago.
        if (!force && !listRefreshDue()) return
        listRequestKey = null
        refresh()
    }

    private fun listRefreshDue(): Boolean {
        val listId = activeList?.id
        return listId == null ||
            listLoadedAtMs == 0L ||
            System.currentTimeMillis() - listLoadedAtMs >= 60_000L
    }

    fun deleteShoppingList(list: ShoppingListRecord) {
        val token = session.getToken() ?: return requireSignIn()
        if (listEditBusy) return
        val deletingActiveList = activeList?.id == list.id
        listDeleteBlockedMessage(progressSyncPendingCount, deletingActiveList)?.let {
            setListError(it)
            return
        }
        setListNotice(null)
        setListEditBusy(true)
        viewModelScope.launch {
            try {
                api.deleteList(token, list.id)
            } catch (error: Exception) {
                handleListError(error, "Couldn't delete \"${list.name}\".")
                return@launch
            } finally {
                setListEditBusy(false)
            }
            // The next list is chosen from shoppingLists before the deleted entry is filtered out
            // below.
            val remainingListId = nextListAfterDelete(
                shoppingLists = shoppingLists,
                deletedListId = list.id,
                selectedStoreId = selectedStore?.id,
            )
            val deletedName = list.name
            setShoppingLists(shoppingLists.filterNot { it.id == list.id })
            cachedMatchesByList.remove(list.id)
            setListError(null)
            // Deleting some other list leaves the open list, its matches and its route as they
            // are.
            if (!deletingActiveList) return@launch

            setActiveList(null)
            setMatches(emptyMap())
            setRoute(null)
            setRouteAdvertisements(emptyList())
            setRouteMap(null)
            setRouteError(null)
            setRouteAdvertisementError(null)
            persistTrip(null, null)
            listRequestKey = null
            // Zero marks the list as never loaded, so the next refreshCurrentList call is due.
            listLoadedAtMs = 0L
            setListNotice(listDeletedNotice(deletedName, remainingListId == null))
            if (remainingListId != null) {
                selectShoppingList(remainingListId)
            } else {
                refresh()
            }
        }
    }

    fun selectShoppingList(listId: Long) {
        val token = session.getToken() ?: return requireSignIn()
        // An open list with no entries is fetched again.
        if (
            activeList?.id == listId &&
            activeList?.entries?.isNotEmpty() == true
        ) return
        // An id found neither in shoppingLists nor as the active list is ignored.
        val listSummary =
            shoppingLists.firstOrNull { it.id == listId }
                ?: activeList?.takeIf { it.id == listId }
                ?: return
        val listStore = stores.firstOrNull { it.id == listSummary.storeId }
            ?: selectedStore?.takeIf { it.id == listSummary.storeId }
            ?: run {
                setListError("That list's Store is not available. Refresh the Store picker and try again.")
                return
            }
        // A list from another Store switches the Store first, keeping the list summaries.
        if (selectedStore?.id != listStore.id) {
            applyStoreSelection(listStore, keepShoppingLists = true)
            refreshStoreMap()
            refreshHunts(listStore)
        }
        setListNotice(null)
        // Each selection takes a new version, so results from an earlier, slower selection can be
        // told apart and dropped.
        val version = ++listRequestVersion
        val requestKey = listStore.id to token
        listRequestKey = requestKey
        setListLoading(true)
        viewModelScope.launch {
            if (isCurrentListRequest(version, requestKey)) {
                // Show the cached copy of the list while the exact bundle loads.
                cachedListForSwitch(shoppingLists, activeList?.id, listId)?.let { cachedList ->
                    publishActiveList(cachedList)
                    if (isCurrentListRequest(version, requestKey)) {
                        setMatches(cachedMatchesByList[cachedList.id].orEmpty())
                    }
                }
            }
            try {
                val bundle = exactListBundle(token, listStore.id, listId)
                val opened = bundle.list
                if (isCurrentListRequest(version, requestKey)) {
                    publishActiveList(opened)
                    val cachedList = shoppingLists
                    // Replaces the summary in place, or puts an unseen list first.
                    setShoppingLists(
                        if (cachedList.any { it.id == opened.id }) {
                            cachedList.map { if (it.id == opened.id) opened else it }
                        } else {
                            listOf(opened) + cachedList
                        },
                    )
                    setListError(null)
                }
                hydrateListDetails(token, bundle, version, requestKey)
            } catch (error: Exception) {
                if (isCurrentListRequest(version, requestKey)) {
                    handleListError(error, "Couldn't open that shopping list.")
                }
            } finally {
                // Only the newest selection clears the loading flag, so an older request finishing
                // late can't hide the spinner of a newer one.
                if (isLatestListRequest(version, requestKey)) {
                    setListLoading(false)
                    listRequestKey = null
                }
            }
        }
    }
}
