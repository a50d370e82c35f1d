package com.torvarix.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.ApiException
import com.torvarix.app.data.HuntRecord
import com.torvarix.app.data.LoginRequiredException
import com.torvarix.app.data.ShoppingListEntryRecord
import com.torvarix.app.data.WorkflowApi
import kotlinx.coroutines.launch

class ShopperViewModel(application: Application) : AndroidViewModel(application) {
    private val session = SessionManager(application)
    private val api = WorkflowApi()
    /** Bumped by each openHunt call; only the latest request may update the hunt detail state. */
    private var huntDetailRequestVersion = 0

    fun requestHuntFor(text: String, onReady: (HuntRecord) -> Unit = {}) {
        val query = text.trim()
        val token = session.token ?: return requireSignIn()
        val list = activeList ?: return
        // One hunt request at a time: a query still in flight or an entry Hunt still being started
        // makes this call a no-op.
        if (query.isEmpty() || huntRequestQuery != null || startingHuntEntryId != null) {
            return
        }

        huntRequestQuery = query
        viewModelScope.launch {
            try {
                api.requestHunt(token, list.id, query)
                val ready = api.entryHuntStatus(token, list.id, query).hunt
                val hunt = when {
                    // A ready Hunt is used at once when the shopper owns it or is not excluded
                    // from it.
                    ready != null && (ready.isOwner || !ready.excludesCurrentShopper) -> ready
                    else -> {
                        // Refresh the hunts, then wait for the new Hunt to become ready.
                        refreshHuntsFor(token, list.id)
                        // A non-null ready Hunt is still passed on after the refresh; only a null
                        // one leads to waiting.
                        ready ?: api.waitForEntryHuntReady(token, list.id, query)
                    }
                }
                hunt?.let(onReady)
            } catch (error: LoginRequiredException) {
                session.clear()
            } catch (_: ApiException) {
            } finally {
                // Cleared in finally so a failed request never blocks later ones.
                huntRequestQuery = null
            }
        }
    }

    suspend fun addListEntry(token: String, listId: Long, value: String): ShoppingListEntryRecord {
        val entry = api.addEntry(
            token,
            listId,
            value,
            null
        )
        // activeList is read after the suspending call, so the entry is added locally only if that
        // list is still active.
        activeList?.let { current ->
            if (current.id == listId) {
                val updated = current.copy(entries = current.entries + entry)
                persistList(updated)
            }
        }
        refreshMatchesAfterAdd(token, listId)
        return entry
    }

    suspend fun openHuntForEntry(token: String, entryId: Long): HuntRecord? {
        val store = selectedStore ?: return null
        // Picks the first open Hunt the shopper owns for this entry; null when no store is
        // selected or none matches.
        return api.hunts(store.id, token).firstOrNull { hunt ->
            hunt.isOwner && hunt.shoppingListEntryId == entryId && hunt.status == "open"
        }
    }

    fun toggleClaim(hunt: HuntRecord) {
        val token = session.token ?: return requireHuntSignIn()
        // Owners cannot claim their own Hunt, and only one claim toggle may run at a time.
        if (hunt.isOwner || claimingHuntId != null) {
            return
        }
        // Snapshots taken before the optimistic update so any failure can roll both values back.
        val previousHunts = hunts
        val previousSelectedHunt = selectedHunt
        claimingHuntId = hunt.id
        hunts = hunts.map { candidate ->
            if (candidate.id == hunt.id) {
                candidate.copy(claimedByMe = !hunt.claimedByMe)
            } else {
                candidate
            }
        }
        if (selectedHunt?.id == hunt.id) {
            selectedHunt = selectedHunt?.copy(claimedByMe = !hunt.claimedByMe)
        }
        viewModelScope.launch {
            try {
                // Sends the inverse of the passed-in hunt's state, matching the optimistic change
                // above.
                api.setHuntClaimed(token, hunt.id, !hunt.claimedByMe)
            } catch (error: LoginRequiredException) {
                hunts = previousHunts
                selectedHunt = previousSelectedHunt
                session.clear()
            } catch (error: ApiException) {
                hunts = previousHunts
                selectedHunt = previousSelectedHunt
            } finally {
                claimingHuntId = null
            }
        }
    }

    fun openHunt(huntId: Long) {
        // The action message is kept only when reopening the Hunt already shown.
        if (selectedHunt?.id != huntId) {
            huntActionMessage = null
        }
        val requestVersion = ++huntDetailRequestVersion
        huntDetailLoading = true
        huntDetailError = null
        viewModelScope.launch {
            try {
                val token = session.token
                val hunt = api.hunt(token, huntId)
                // Owners load submissions; others load their own sightings, capped at 100. With no
                // token both stay empty.
                val submissions = if (hunt.isOwner && token != null) api.huntSubmissions(token, huntId) else emptyList()
                val sightings = if (!hunt.isOwner && token != null) api.mySightings(token, limit = 100, hunt = hunt.id) else emptyList()
                if (requestVersion == huntDetailRequestVersion) {
                    selectedHunt = hunt
                    huntSubmissions = submissions
                    huntSightings = sightings
                    huntDetailError = null
                }
            } catch (error: LoginRequiredException) {
                if (requestVersion == huntDetailRequestVersion) {
                    session.clear()
                    huntDetailError = error.message
                }
            } catch (error: Exception) {
                if (requestVersion == huntDetailRequestVersion) {
                    huntDetailError = error.message ?: "Could not load this Hunt."
                }
            } finally {
                // Only the latest request clears loading, so an older one finishing late cannot
                // hide a newer load.
                if (requestVersion == huntDetailRequestVersion) {
                    huntDetailLoading = false
                }
            }
        }
    }
}
