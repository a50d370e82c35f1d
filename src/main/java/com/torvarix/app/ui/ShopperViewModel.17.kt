package com.torvarix.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.LoginRequiredException
import com.torvarix.app.data.ProductSummary
import com.torvarix.app.data.RouteStopRecord
import com.torvarix.app.data.ShoppingListEntryRecord
import com.torvarix.app.data.StoreSummary
import com.torvarix.app.data.WorkflowApi
import kotlinx.coroutines.launch

class ShopperViewModel(application: Application) : AndroidViewModel(application) {
    private val api = WorkflowApi()
    private val session = SessionManager(application)
    private var notificationRequestVersion = 0
    private var huntRequestVersion = 0
    private var sightingRequestVersion = 0
    private val seenSurveyCandidates = object : LinkedHashMap<Any?, ProductSummary>() {}

    fun refreshMySightings() {
        val token = session.token
        if (token == null) {
            setMySightings(emptyList())
            setSightingsHasMore(false)
            setSightingsError("Sign in from Profile to see your sightings.")
            setSightingsLoading(false)
            setSightingsLoadingMore(false)
            return
        }
        // Every refresh bumps the version, so only the latest request may write results or clear
        // the loading flag.
        val requestVersion = ++sightingRequestVersion
        setSightingsLoading(true)
        // A pending load-more keeps the old version, so its finally block will skip clearing this
        // flag; it has to be cleared here.
        setSightingsLoadingMore(false)
        setSightingsError(null)
        viewModelScope.launch {
            try {
                val sightings = api.mySightings(token, 50)
                // The token check also drops results that arrive after a sign-out or an account
                // switch.
                if (requestVersion == sightingRequestVersion && session.token == token) {
                    setMySightings(sightings)
                    // A full page of 50 means more may exist. If exactly 50 exist, one more fetch
                    // runs and returns an empty page.
                    setSightingsHasMore(sightings.size == 50)
                    setSightingsError(null)
                }
            } catch (cause: LoginRequiredException) {
                // Unlike the other branches, this does not compare tokens, so a login failure on
                // the current request clears whatever session is now stored.
                if (requestVersion == sightingRequestVersion) {
                    session.clear()
                    setMySightings(emptyList())
                    setSightingsHasMore(false)
                    setSightingsError(cause.message)
                }
            } catch (cause: Exception) {
                if (requestVersion == sightingRequestVersion && session.token == token) {
                    setSightingsError(cause.message ?: "Could not load your sightings.")
                }
            } finally {
                if (requestVersion == sightingRequestVersion) {
                    setSightingsLoading(false)
                }
            }
        }
    }

    fun loadMoreSightings() {
        val token = session.token ?: return
        if (getSightingsLoading() || getSightingsLoadingMore() || !getSightingsHasMore()) {
            return
        }
        // This reuses the current version instead of bumping it, so a refresh started meanwhile
        // makes this page stale and it is dropped rather than appended to the new list.
        val requestVersion = sightingRequestVersion
        // The offset is the number of rows already loaded: with 100 shown, the next page starts at
        // 100.
        val offset = getMySightings().size
        setSightingsLoadingMore(true)
        setSightingsError(null)
        viewModelScope.launch {
            try {
                val sightings = api.mySightings(token, 50, offset)
                if (requestVersion == sightingRequestVersion && session.token == token) {
                    setMySightings(getMySightings() + sightings)
                    setSightingsHasMore(sightings.size == 50)
                }
            } catch (cause: LoginRequiredException) {
                if (requestVersion == sightingRequestVersion) {
                    session.clear()
                    setMySightings(emptyList())
                    setSightingsHasMore(false)
                    setSightingsError(cause.message)
                }
            } catch (cause: Exception) {
                if (requestVersion == sightingRequestVersion && session.token == token) {
                    setSightingsError(cause.message ?: "Could not load your sightings.")
                }
            } finally {
                if (requestVersion == sightingRequestVersion) {
                    setSightingsLoadingMore(false)
                }
            }
        }
    }

    fun entryForStop(stop: RouteStopRecord): ShoppingListEntryRecord? {
        return getActiveList()?.entries.orEmpty().firstOrNull { entry -> entry.id == stop.shoppingListEntryId }
    }

    fun surveyCandidateForEntry(entry: ShoppingListEntryRecord): ProductSummary? {
        return seenSurveyCandidates[surveyLookupKey(entry)]
    }

    fun placementIdFor(entry: ShoppingListEntryRecord): Long? {
        val presentation = productFramePresentation(entry, getMatches()[entry.id], surveyCandidateForEntry(entry))
        val value = presentation.placementId ?: return null
        // Zero or negative placement ids count as no placement.
        return value.takeIf { id -> id > 0L }
    }

    fun productNameForStop(stop: RouteStopRecord): String? {
        // A survey label takes precedence. After that, a product id match is tried before a
        // sighting id match.
        if (!stop.surveyLabel.isNullOrBlank()) return stop.surveyLabel
        val matches =
            getMatches()[stop.shoppingListEntryId]
                ?.candidates
                ?.orEmpty()
                .orEmpty()
        if (stop.productId != null) {
            matches.firstOrNull { candidate -> candidate.product.id == stop.productId }?.product?.name?.let { name -> return name }
        }
        if (stop.sightingId != null) {
            matches.firstOrNull { candidate -> candidate.sighting.id == stop.sightingId }?.product?.name?.let { name -> return name }
        }
        return null
    }

    private fun refreshHunts(store: StoreSummary) {
        // The version is bumped even for an unusable store, so an earlier in-flight request cannot
        // overwrite the message set below.
        val requestVersion = ++huntRequestVersion
        if (store.id <= 0L) {
            setHunts(emptyList())
            setHuntsError("Choose a live store to see community hunts.")
            setHuntsLoading(false)
            return
        }
        setHuntsLoading(true)
        viewModelScope.launch {
            try {
                val hunts = api.hunts(store.id, session.token)
                // Results are also dropped if the user picked another store while this request was
                // running.
                if (requestVersion == huntRequestVersion && getSelectedStore()?.id == store.id) {
                    setHunts(hunts)
                    setHuntsError(null)
                }
            } catch (cause: Exception) {
                if (requestVersion == huntRequestVersion && getSelectedStore()?.id == store.id) {
                    setHuntsError(cause.message ?: "Could not load community hunts.")
                }
            } finally {
                if (requestVersion == huntRequestVersion && getSelectedStore()?.id == store.id) {
                    setHuntsLoading(false)
                }
            }
        }
    }

    fun refreshCommunityHunts() {
        val store = getSelectedStore() ?: return
        refreshHunts(store)
    }

    private fun refreshNotifications(token: String) {
        val requestVersion = ++notificationRequestVersion
        viewModelScope.launch {
            try {
                // The store is read when the coroutine runs. If none is selected, nothing changes.
                val store = getSelectedStore() ?: return@launch
                api.notifications(
                    token = token,
                    unreadOnly = true,
                    type = "new_list_match",
                    storeId = store.id,
                ).also { records ->
                    if (requestVersion == notificationRequestVersion && session.token == token) {
                        setNotifications(records)
                    }
                }
            } catch (_: LoginRequiredException) {
                if (requestVersion == notificationRequestVersion) {
                    session.clear()
                    setNotifications(emptyList())
                }
            } catch (_: Exception) {
                // Other failures leave the current notifications unchanged.
            }
        }
    }
}
