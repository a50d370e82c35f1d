package com.torvarix.app.ui

import android.app.Application
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.StoreSummary
import com.torvarix.app.data.local.ShopperLocalStore
import com.torvarix.app.data.local.ShopperSyncScheduler
import com.torvarix.app.fulfillment.DeviceRegistrationManager
import com.torvarix.app.fulfillment.HuntPresenceService
import kotlinx.coroutines.launch

class ShopperViewModel(app: Application) : AndroidViewModel(app) {
    private var huntRequestVersion = 0
    private var listLoadedAtMs = 0L
    private var listRequestKey: Pair<Long, String>? = null
    private var listRequestVersion = 0
    private var notificationRequestVersion = 0
    internal var sightingRequestVersion = 0
    private var storeMapRequestVersion = 0
    internal val session: SessionManager
    internal val localStore: ShopperLocalStore
    private val prefs: SharedPreferences
    private val deviceRegistration: DeviceRegistrationManager

    private fun applyStoreSelection(store: StoreSummary, keepShoppingLists: Boolean) {
        // Invalidate any in-flight requests for the previous store.
        listRequestVersion += 1
        storeMapRequestVersion += 1
        huntRequestVersion += 1
        listRequestKey = null
        // With the key and load time reset, no earlier list load counts as current for the new
        // store.
        listLoadedAtMs = 0L
        listLoading = false
        mapItemAddBusy = false
        storeMapLoading = false
        selectedStore = store
        huntNotificationsEnabled = deviceRegistration.huntNotificationPreference().enabled
        // Remember the chosen store across app launches.
        prefs.edit {
            putLong("selected_store_id", store.id)
            putString("selected_store_name", store.name)
            putString("selected_store_chain", store.chain)
            putString("selected_store_street", store.street)
            putString("selected_store_city", store.city)
            putString("selected_store_region", store.region)
        }
        // This runs while activeList and matches still hold the previous store's values, because
        // both are cleared just below.
        stashActiveListMatches()
        activeList = null
        // Shopping lists survive the switch only when the caller asks; everything store-specific
        // below is always cleared.
        if (!keepShoppingLists) {
            shoppingLists = emptyList()
        }
        matches = emptyMap()
        route = null
        routeAdvertisements = emptyList()
        routeMap = null
        storeMap = null
        storeMapError = null
        hunts = emptyList()
        clearHuntDetail()
        clearProductSuggestions()
    }

    fun onSessionChanged() {
        // The store-map and hunt versions stay as they are, since a session change doesn't change
        // the selected store.
        listRequestVersion += 1
        sightingRequestVersion += 1
        notificationRequestVersion += 1
        listError = null
        listNotice = null
        routeError = null
        routeAdvertisementError = null
        huntsError = null
        sightingsError = null
        huntDetailError = null
        huntActionMessage = null
        listRequestKey = null
        listLoadedAtMs = 0L
        listLoading = false
        mapItemAddBusy = false
        sightingsLoading = false
        sightingsLoadingMore = false
        observeLocalState()
        // On sign-out, the presence service stops and all per-user lists, sightings, notifications
        // and sync state are dropped.
        if (session.token == null) {
            HuntPresenceService.stop(getApplication<Application>())
            huntNotificationsEnabled = false
            huntNotificationsBusy = false
            huntNotificationsError = null
            activeList = null
            shoppingLists = emptyList()
            matches = emptyMap()
            route = null
            routeAdvertisements = emptyList()
            routeMap = null
            mySightings = emptyList()
            sightingsHasMore = false
            notifications = emptyList()
            clearHuntDetail()
            progressSyncPendingCount = 0
            repeatTripPending = false
            progressSyncError = null
            progressSyncErrorDismissible = false
        } else {
            huntNotificationsEnabled = deviceRegistration.huntNotificationPreference().enabled
            // With a token but no current user, nothing is resumed or scheduled.
            session.currentUser()?.let { profile ->
                val userId = profile.id
                // Resume queued work that was paused for authentication, then schedule a sync.
                viewModelScope.launch {
                    localStore.resumeAuthenticationRequired(userId)
                    ShopperSyncScheduler.enqueue(getApplication<Application>(), userId)
                }
            }
        }
        // Both branches end with a refresh, after all stale state and errors are reset.
        refresh()
    }

    fun dismissListNotice() {
        listNotice = null
    }

    fun dismissProgressSyncError() {
        // Only dismissible errors can be cleared, and only while a user is signed in.
        if (!progressSyncErrorDismissible) return
        val userId = session.currentUser()?.id ?: return
        // The error leaves the UI at once; the rejected mutations are removed afterwards in the
        // background.
        progressSyncError = null
        progressSyncErrorDismissible = false
        viewModelScope.launch {
            localStore.clearRejectedMutations(userId)
        }
    }

    fun setHuntNotifications(enabled: Boolean) {
        // Toggles are ignored until the previous server sync finishes.
        if (huntNotificationsBusy) return
        // Turning alerts off is allowed when signed out; turning them on is not.
        if (enabled && session.token == null) {
            huntNotificationsError = "Sign in to turn on Hunt alerts."
            return
        }
        deviceRegistration.updateHuntNotificationPreference(enabled)
        huntNotificationsEnabled = enabled
        if (enabled) {
            HuntPresenceService.startIfEligible(getApplication<Application>())
        } else {
            HuntPresenceService.stop(getApplication<Application>())
        }
        // The preference and presence service are applied locally before busy is set and the
        // server sync starts.
        huntNotificationsBusy = true
        huntNotificationsError = null
        viewModelScope.launch {
            try {
                deviceRegistration.sync()
            } catch (e: Exception) {
                // The local preference is kept; only the server sync failed.
                huntNotificationsError = if (enabled) {
                    "Alert preference saved on this phone and will retry syncing."
                } else {
                    "Alerts are off on this phone; the server preference will retry syncing."
                }
            } finally {
                // Busy is cleared whether the sync succeeds or fails.
                huntNotificationsBusy = false
            }
        }
    }
}
