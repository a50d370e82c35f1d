package com.torvarix.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.ShoppingListRecord
import com.torvarix.app.data.WorkflowApi
import com.torvarix.app.data.local.ShopperSyncScheduler
import kotlinx.coroutines.launch

class ShopperViewModel(application: Application) : AndroidViewModel(application) {
    private val api = WorkflowApi()
    private lateinit var session: SessionManager

    private var loadedSharedListToken: String? = null

    private var listRequestVersion = 0
    private var listRequestKey: Pair<Long, String>? = null

    fun createShoppingList(name: String) {
        val listToken = session.token ?: run {
            requireSignIn()
            return
        }
        val store = selectedStore ?: return
        val trimmed = name.trim()
        if (trimmed.isEmpty() || listLoading) return

        listNotice = null
        // The version and the store/token key let the coroutine tell whether a later request,
        // store or session has taken over.
        val requestVersion = listRequestVersion + 1
        listRequestVersion = requestVersion
        val requestKey = store.id to listToken
        listRequestKey = requestKey
        listLoading = true

        viewModelScope.launch {
            try {
                val created = api.createList(listToken, store.id, trimmed)
                val refreshed = api.list(listToken, created.id)
                // Drop the result if a newer list request has taken over.
                if (!isCurrentListRequest(requestVersion, requestKey)) return@launch
                // The new list goes first, and any older copy with the same id is dropped to avoid
                // duplicates.
                shoppingLists = listOf(refreshed) + shoppingLists.filterNot { it.id == refreshed.id }
                publishActiveList(refreshed)
                // Matches and route data belonged to the previous active list.
                matches = emptyMap()
                routeAdvertisements = emptyList()
                routeMap = null
                routeError = null
                routeAdvertisementError = null
                listError = null
            } catch (error: Exception) {
                if (isCurrentListRequest(requestVersion, requestKey)) {
                    handleListError(error, "Couldn't create \"$trimmed\".")
                }
            } finally {
                // Only the newest request clears the loading state, so an older call finishing
                // late cannot end the spinner of one still running.
                if (isLatestListRequest(requestVersion, requestKey)) {
                    listLoading = false
                    listRequestKey = null
                }
            }
        }
    }

    fun createShoppingListShare(list: ShoppingListRecord, onReady: (String) -> Unit) {
        val listToken = session.token ?: run {
            requireSignIn()
            return
        }
        if (listShareBusy) return
        // While progress sync is pending, sharing is refused and a sync is queued for the
        // signed-in user.
        listShareBlockedMessage(progressSyncPendingCount)?.let { message ->
            session.currentUser()?.let { ShopperSyncScheduler.enqueue(getApplication(), it.id) }
            listError = message
            return
        }
        listShareBusy = true
        listError = null
        viewModelScope.launch {
            shareShoppingList(onReady, listToken, list)
        }
    }

    fun loadSharedList(token: String) {
        val normalizedToken = token.trim()
        if (normalizedToken.isEmpty()) {
            sharedListError = "This shared-list link is invalid."
            return
        }
        // The same token is skipped only once its preview has loaded; after a failure the preview
        // is null, so the link is fetched again.
        if (normalizedToken == loadedSharedListToken && sharedListPreview != null) return

        loadedSharedListToken = normalizedToken
        sharedListPreview = null
        sharedListError = null
        sharedListLoading = true
        viewModelScope.launch {
            try {
                sharedListPreview = api.sharedList(normalizedToken)
            } catch (error: Exception) {
                sharedListError = friendlyApiErrorMessage(
                    error,
                    "This shared list is unavailable or expired.",
                )
            } finally {
                sharedListLoading = false
            }
        }
    }
}
