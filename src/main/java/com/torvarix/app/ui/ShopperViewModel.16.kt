package com.torvarix.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.ApiException
import com.torvarix.app.data.HuntSubmissionRecord
import com.torvarix.app.data.ItemRecord
import com.torvarix.app.data.StoreMapsApi
import com.torvarix.app.data.WorkflowApi
import kotlinx.coroutines.launch

class ShopperViewModel(application: Application) : AndroidViewModel(application) {
    val api = WorkflowApi()
    val session = SessionManager(getApplication())
    private val storeMapsApi = StoreMapsApi()
    private var storeMapRequestVersion: Int = 0
    private var huntDetailRequestVersion: Int = 0

    /** Submits a sighting to the selected Hunt, then refreshes the Hunt lists and reopens it. */
    fun submitSightingToHunt(sighting: ItemRecord) {
        val token = session.token ?: run {
            requireHuntSignIn()
            return
        }
        val hunt = selectedHunt ?: return
        // The busy flag is set before launching, so repeated taps cannot send the same action
        // twice; the finally block clears it.
        if (huntActionBusy) return

        huntActionBusy = true
        huntDetailError = null
        viewModelScope.launch {
            try {
                api.submitHuntSighting(token, hunt.id, sighting.id)
                // A blank item name falls back to the sighting id.
                val itemName = sighting.name.takeIf(String::isNotBlank) ?: "Sighting #${sighting.id}"
                huntActionMessage = "$itemName submitted for review."
                refreshCommunityHunts()
                openHunt(hunt.id)
            } catch (exception: Exception) {
                huntDetailError = exception.message ?: "Could not submit this sighting."
            } finally {
                huntActionBusy = false
            }
        }
    }

    fun acceptHuntSubmission(submission: HuntSubmissionRecord) {
        decideHuntSubmission(submission, accept = true, reason = "")
    }

    fun rejectHuntSubmission(
        submission: HuntSubmissionRecord,
        reason: String = "other"
    ) {
        decideHuntSubmission(submission, accept = false, reason = reason)
    }

    private fun decideHuntSubmission(
        submission: HuntSubmissionRecord,
        accept: Boolean,
        reason: String
    ) {
        val token = session.token ?: run {
            requireHuntSignIn()
            return
        }
        val hunt = selectedHunt ?: return
        // Actions from non-owners are ignored without any message.
        if (!hunt.isOwner || huntActionBusy) return

        huntActionBusy = true
        huntDetailError = null
        viewModelScope.launch {
            decideHuntSubmissionRequest(
                accept = accept,
                api = api,
                token = token,
                hunt = hunt,
                submission = submission,
                rejectionReason = reason
            )
        }
    }

    /** Lets the owner of an open Hunt close it after finding the item themselves. */
    fun completeSelectedHunt() {
        val token = session.token ?: run {
            requireHuntSignIn()
            return
        }
        val hunt = selectedHunt ?: return
        if (!hunt.isOwner || hunt.status != "open" || huntActionBusy) return

        huntActionBusy = true
        huntDetailError = null
        viewModelScope.launch {
            try {
                // The Hunt returned by the server replaces the selection, so the screen shows its
                // new status.
                selectedHunt = api.cancelHunt(token, hunt.id)
                huntActionMessage = "Hunt closed because you found it yourself."
                huntSubmissions = emptyList()
                refreshCommunityHunts()
            } catch (exception: Exception) {
                huntDetailError = exception.message ?: "Could not close this Hunt."
            } finally {
                huntActionBusy = false
            }
        }
    }

    fun clearHuntDetail() {
        // Bumping the version separates detail requests started before this clear from any started
        // after it.
        huntDetailRequestVersion += 1
        selectedHunt = null
        huntSubmissions = emptyList()
        huntSightings = emptyList()
        huntDetailLoading = false
        huntDetailError = null
        huntActionBusy = false
        huntActionMessage = null
    }

    fun refreshStoreMap(force: Boolean = false) {
        val store = selectedStore
        if (store == null) {
            storeMap = null
            storeMapError = "Choose a Store to see its map."
            storeMapLoading = false
            return
        }
        // Store ids of zero or below are never sent to the map service.
        if (store.id <= 0) {
            storeMap = null
            storeMapError = "Choose a live Store to see its community map."
            storeMapLoading = false
            return
        }
        // A forced refresh starts a new request even while one is loading or the map is already
        // shown, and the version check drops the older result.
        if (!force && storeMapLoading) return
        if (!force && storeMap?.storeId == store.id) return

        // Each request takes a new version number before launching, so a response from an older
        // request fails the check below and is dropped instead of overwriting a newer map.
        val requestVersion = ++storeMapRequestVersion
        storeMapLoading = true
        storeMapError = null
        viewModelScope.launch {
            // Results only apply if this is still the latest request and the same Store is selected.
            try {
                val map = storeMapsApi.latestMap(store.id)
                if (
                    requestVersion == storeMapRequestVersion &&
                    selectedStore?.id == store.id
                ) {
                    storeMap = map
                    storeMapError = null
                }
            } catch (exception: Exception) {
                if (
                    requestVersion == storeMapRequestVersion &&
                    selectedStore?.id == store.id
                ) {
                    storeMap = null
                    // A 404 means the Store has no map yet, so it gets its own message rather than
                    // the raw error.
                    storeMapError = if (
                        exception is ApiException &&
                        exception.status == 404
                    ) {
                        "No approved Ground-floor map is available for this Store yet."
                    } else {
                        exception.message ?: "Could not load this Store's map."
                    }
                }
            } finally {
                // Only the latest request for the still-selected Store clears the spinner, so a
                // superseded request cannot hide loading that a newer one started.
                if (
                    requestVersion == storeMapRequestVersion &&
                    selectedStore?.id == store.id
                ) {
                    storeMapLoading = false
                }
            }
        }
    }

}
