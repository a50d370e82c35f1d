package com.torvarix.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.RouteAdvertisementRecord
import com.torvarix.app.data.WorkflowApi
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class ShopperViewModel(application: Application) : AndroidViewModel(application) {
    private val api = WorkflowApi()
    private val session = SessionManager(application)

    fun dismissAdvertisement(advertisement: RouteAdvertisementRecord) {
        // Without a token, sign-in is requested and the offer stays visible.
        val token = session.token ?: return requireSignIn()
        val activeRoute = route ?: return
        // The offer is hidden right away; the dismissal is synced in the background.
        routeAdvertisements = routeAdvertisements.filterNot { it.id == advertisement.id }
        viewModelScope.launch {
            try {
                api.recordRouteAdvertisementEvent(
                    token = token,
                    routeId = activeRoute.id,
                    advertisementId = advertisement.id,
                    eventType = "dismiss",
                )
            } catch (error: Exception) {
                routeAdvertisementError = error.message
                    ?: "The offer was hidden, but the dismissal could not sync."
            }
        }
    }

    fun addAdvertisementToList(advertisement: RouteAdvertisementRecord) {
        // Only one offer action runs at a time; taps during one are dropped.
        if (advertisementActionId != null) return
        val token = session.token ?: return requireSignIn()
        val list = activeList ?: return
        val activeRoute = route ?: return
        // A duplicate is reported before any network call is made.
        if (list.findActiveDuplicate(advertisement.productName, advertisement.productId) != null) {
            listError = "${advertisement.productName} is already on your list."
            return
        }

        advertisementActionId = advertisement.id
        routeAdvertisementError = null
        viewModelScope.launch {
            try {
                // A failed click event does not stop the product from being added.
                runCatching {
                    api.recordRouteAdvertisementEvent(token, activeRoute.id, advertisement.id, "click")
                }
                val entry = api.addEntry(
                    token = token,
                    listId = list.id,
                    foodName = advertisement.productName,
                    productId = advertisement.productId,
                )
                // The active list may have changed while the request ran, so the entry is appended
                // only if the same list is still active.
                activeList?.takeIf { it.id == list.id }?.let {
                    persistList(it.copy(entries = it.entries + entry))
                }
                routeAdvertisements = routeAdvertisements.filterNot { it.id == advertisement.id }
                // The "add" event is sent in its own coroutine, so it does not delay enrichment
                // and its failure is ignored.
                viewModelScope.launch {
                    runCatching {
                        api.recordRouteAdvertisementEvent(
                            token = token,
                            routeId = activeRoute.id,
                            advertisementId = advertisement.id,
                            eventType = "add",
                        )
                    }
                }
                // Enrichment finishes before the finally block clears the busy flag, and its
                // failure is ignored.
                coroutineScope {
                    runCatching {
                        api.enrichEntries(token, list.storeId, list.id)
                    }
                }
            } catch (error: Exception) {
                handleListError(error, "Couldn't add \"${advertisement.productName}\".")
            } finally {
                // The flag is cleared only if it still holds this offer's id.
                if (advertisementActionId == advertisement.id) advertisementActionId = null
            }
        }
    }

    companion object
}
