package com.torvarix.app.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.ApiException
import com.torvarix.app.data.EntryMatchesRecord
import com.torvarix.app.data.HuntRecord
import com.torvarix.app.data.HuntSubmissionRecord
import com.torvarix.app.data.ItemRecord
import com.torvarix.app.data.LoginRequiredException
import com.torvarix.app.data.NotificationRecord
import com.torvarix.app.data.ProductSummary
import com.torvarix.app.data.RouteAdvertisementRecord
import com.torvarix.app.data.RouteStopRecord
import com.torvarix.app.data.ShoppingListBundleRecord
import com.torvarix.app.data.ShoppingListEntryRecord
import com.torvarix.app.data.ShoppingListRecord
import com.torvarix.app.data.ShoppingListSharePreviewRecord
import com.torvarix.app.data.ShoppingListShareRecord
import com.torvarix.app.data.ShoppingRouteRecord
import com.torvarix.app.data.StoreMapPoint
import com.torvarix.app.data.StoreMapRecord
import com.torvarix.app.data.StoreMapsApi
import com.torvarix.app.data.StoreSummary
import com.torvarix.app.data.WorkflowApi
import com.torvarix.app.data.incrementalReplanEntryIds
import com.torvarix.app.data.local.LocalShopperSnapshot
import com.torvarix.app.data.local.ShopperLocalStore
import com.torvarix.app.data.local.ShopperSyncScheduler
import com.torvarix.app.data.pendingEntryIdsMissingFrom
import com.torvarix.app.data.replanStartPoint
import com.torvarix.app.data.representsEntry
import com.torvarix.app.fulfillment.DeviceRegistrationManager
import com.torvarix.app.fulfillment.HuntPresenceService
import com.torvarix.app.util.DeviceId
import java.io.IOException
import java.util.LinkedHashSet
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * friendlyApiErrorMessage returns this fixed text for every IOException in place of the
 * exception's own message.
 */
internal const val CONNECTION_ERROR_MESSAGE = "Couldn't reach Treasure Hunt. Check your connection and try again."

/**
 * Returns the first entry that is not completed and that the new item would duplicate, matching on
 * any of three rules: the same selected product id; the same survey candidate key when one is
 * given; or, only when neither the new item nor the entry has a key, the same query text ignoring
 * case and surrounding spaces. Completed entries never block a re-add. Example: adding " Milk "
 * with no product and no key matches an open entry "milk" with a blank key, but not an open "milk"
 * entry that has a survey key.
 */
internal fun ShoppingListRecord.findActiveDuplicate(
    queryText: String,
    productId: Long?,
    surveyCandidateKey: String = ""
): ShoppingListEntryRecord? {
    // Trimming both sides makes "Milk " and " milk" compare equal under the case-insensitive check
    // below.
    val normalizedQuery = queryText.trim()
    val normalizedSurveyKey = surveyCandidateKey.trim()
    return entries
        .filter { it.completedAt == null }
        .firstOrNull { entry ->
            (productId != null && entry.selectedProductId == productId) ||
                (normalizedSurveyKey.isNotEmpty() && entry.surveyCandidateKey == normalizedSurveyKey) ||
                (normalizedSurveyKey.isEmpty() && entry.surveyCandidateKey.isBlank() && entry.queryText.trim().equals(normalizedQuery, ignoreCase = true))
        }
}

/**
 * A null Store id yields no lists rather than every list, so nothing is offered before a Store is
 * chosen.
 */
internal fun shoppingListsForStore(lists: List<ShoppingListRecord>, storeId: Long?): List<ShoppingListRecord> {
    if (storeId == null) return emptyList()
    return lists.filter { list -> list.storeId == storeId }
}

/**
 * Picks the first other list of the same Store in the order given. Null means the Store has no
 * other list, and deleteShoppingList then calls refresh and shows the replacement notice instead
 * of switching lists.
 */
internal fun nextListAfterDelete(lists: List<ShoppingListRecord>, deletedListId: Long, storeId: Long?): Long? {
    return shoppingListsForStore(lists, storeId).firstOrNull { it.id != deletedListId }?.id
}

/**
 * Only the replaced-with-a-fresh-list case produces a notice; deleting a list while another one
 * remains shows nothing.
 */
internal fun listDeletedNotice(deletedName: String, replacedWithFreshList: Boolean): String? {
    val trimmedName = deletedName.trim()
    return if (replacedWithFreshList) {
        "Deleted \"$trimmedName\". Started a new empty list — each Store keeps one."
    } else {
        null
    }
}

/**
 * Blocks deleting the list on screen while any local change is still queued. Deleting a list that
 * is not showing is never blocked here. Example: count 2 and showing list gives the message; count
 * 2 and another list gives null; count 0 gives null.
 */
internal fun listDeleteBlockedMessage(pendingSyncCount: Int, deletingShowingList: Boolean): String? {
    if (!deletingShowingList) return null
    if (pendingSyncCount > 0) return "This list has changes still syncing. Try again in a moment."
    return null
}

/**
 * Takes one pending count with no list id, so any queued change blocks sharing whichever list is
 * being shared.
 */
internal fun listShareBlockedMessage(pendingSyncCount: Int): String? {
    if (pendingSyncCount > 0) return "This list has changes still syncing. Send it again in a moment."
    return null
}

/**
 * Offers unchecking only when every entry is completed; a mix of states, or no completed entries,
 * offers "Check all". An empty list returns null, so no bulk action is offered. The Boolean
 * argument is false for the uncheck action and true for the check action.
 */
internal fun bulkCompletionAction(entries: List<ShoppingListEntryRecord>): BulkCompletionAction? {
    if (entries.isEmpty()) return null
    val allCompleted = entries.all { it.completedAt != null }
    return if (allCompleted) {
        BulkCompletionAction("Uncheck all", false)
    } else {
        BulkCompletionAction("Check all", true)
    }
}

/**
 * Network-level failures always get the fixed connection text. Otherwise the exception's own
 * message is used, unless it is null or blank, in which case the caller's fallback is.
 */
internal fun friendlyApiErrorMessage(error: Throwable, fallback: String): String {
    if (error is IOException) return CONNECTION_ERROR_MESSAGE
    return error.message?.takeIf { it.isNotBlank() } ?: fallback
}

/**
 * Gives the cached record to show right away when switching lists. Returns null when the target is
 * already the active list, so there is nothing to swap, or when it is not among the cached lists.
 */
internal fun cachedListForSwitch(
    lists: List<ShoppingListRecord>,
    activeListId: Long?,
    targetListId: Long
): ShoppingListRecord? {
    if (activeListId == targetListId) return null
    return lists.firstOrNull { it.id == targetListId }
}

/**
 * Keeps entries from the previous copy of a list when the incoming copy of that list has none. The
 * list being opened is exempt, so its empty entry list is taken as it is. Example: cached list 7
 * has 3 entries, incoming list 7 has 0, open list is 9, so list 7 keeps the 3 cached entries; if 7
 * were the open list it would stay empty.
 */
internal fun mergeCachedListEntries(
    incoming: List<ShoppingListRecord>,
    cached: List<ShoppingListRecord>,
    openListId: Long
): List<ShoppingListRecord> {
    // With nothing cached there is nothing to carry over, so the incoming lists are returned
    // unchanged.
    if (cached.isEmpty()) return incoming
    val cachedById = cached.associateBy { it.id }
    return incoming.map { incomingList ->
        val cachedList = cachedById[incomingList.id]
        if (incomingList.id != openListId && incomingList.entries.isEmpty() && cachedList != null && cachedList.entries.isNotEmpty()) {
            incomingList.copy(entries = cachedList.entries)
        } else {
            incomingList
        }
    }
}

/**
 * Items win over everything. With no items, a load in progress shows the spinner, and only a
 * signed-in shopper gets the empty-list text; signed out shows no placeholder.
 */
internal fun listItemsPlaceholder(
    signedIn: Boolean,
    listLoading: Boolean,
    hasItems: Boolean
): ListItemsPlaceholder {
    if (hasItems) return ListItemsPlaceholder.None
    if (listLoading) return ListItemsPlaceholder.Spinner
    return if (signedIn) ListItemsPlaceholder.EmptyText else ListItemsPlaceholder.None
}

/**
 * Null, empty and whitespace-only names all fall back to "My list".
 */
internal fun listHeadingTitle(activeListName: String?): String =
    activeListName?.trim()?.ifEmpty { null } ?: "My list"

/**
 * Builds the key shared with the entry overload below, so a product seen in search and the entry
 * added from it land in the same seenSurveyCandidates slot. The "key:" and "label:" prefixes stop
 * a candidate key from colliding with a label of the same text. Example: key " ab " gives
 * "key:ab"; a blank key with label "Oat Milk" gives "label:oat milk".
 */
internal fun surveyLookupKey(summary: ProductSummary): String {
    val candidateKey = summary.surveyCandidateKey.trim().takeIf { it.isNotEmpty() }
    return if (candidateKey != null) "key:$candidateKey" else "label:${summary.surveyLabel.trim().lowercase()}"
}

/**
 * Entry counterpart of the product overload: with no candidate key it falls back to the entry's
 * queryText, which addProduct sends as the survey label for labelled products, so both overloads
 * can produce the same "label:" key.
 */
internal fun surveyLookupKey(record: ShoppingListEntryRecord): String {
    val candidateKey = record.surveyCandidateKey.trim().takeIf { it.isNotEmpty() }
    return if (candidateKey != null) "key:$candidateKey" else "label:${record.queryText.trim().lowercase()}"
}

/**
 * Shared by the shopper screens; the UI reads the mutableStateOf properties so composables
 * recompose when they change, while every network result is written back on the main-thread
 * viewModelScope.
 */
class ShopperViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Each of these counters is incremented when a new request of its kind starts, or when the
     * Store or session changes; a launched request captures the value and drops its result if the
     * counter has moved on.
     */
    private var routeMapRequestVersion = 0
    private var routeAdvertisementRequestVersion = 0
    private var notificationRequestVersion = 0
    private var huntRequestVersion = 0
    /** Bumped by each openHunt call; only the latest request may update the hunt detail state. */
    private var huntDetailRequestVersion = 0
    /**
     * Kept so the next route-map load can cancel this one before starting; routeAdvertisementJob
     * works the same way for offers.
     */
    private var routeMapJob: Job? = null
    private var routeAdvertisementJob: Job? = null
    /**
     * Last picked route stop; used to work out the start point when an entry is added and the
     * route is replanned.
     */
    internal var latestPickedStopId: Long? = null
    /**
     * Wall-clock time of the last fully hydrated list load. Zero means stale, which makes
     * listRefreshDue true; persistList zeroes it on every local edit.
     */
    private var listLoadedAtMs = 0L
    /**
     * Store id and token of the list request in flight, or null when none. refresh ignores a call
     * whose Store and token match a request that is still loading.
     */
    private var listRequestKey: Pair<Long, String>? = null
    /**
     * Compared together with listRequestKey in isLatestListRequest to decide whether a list
     * response is still wanted.
     */
    private var listRequestVersion = 0
    /**
     * The collector of the signed-in user's local snapshot; observeLocalState cancels and replaces
     * it on each session change, so only the current user's data feeds the screen.
     */
    private var localStateJob: Job? = null
    /**
     * Cancelled on each new search call, so only the last query's debounce and request survive.
     */
    private var productSearchJob: Job? = null
    private var sightingRequestVersion = 0
    private var storeMapRequestVersion = 0
    /**
     * Cancelled by each loadStores call, so two catalog loads never race to write stores.
     */
    private var storeSearchJob: Job? = null

    internal val api = WorkflowApi()
    private val mapsApi = StoreMapsApi()
    internal val session = SessionManager(app)
    internal val localStore = ShopperLocalStore(app)
    /**
     * Sent with the list id by importLegacyListOnce.
     */
    private val deviceId = DeviceId.get(app)
    /**
     * Holds the selected Store's fields, read back by restoreStore, and one import flag per list
     * id.
     */
    private val prefs: SharedPreferences = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val deviceRegistration = DeviceRegistrationManager(app)

    /**
     * Restored from prefs during construction, before any network call, so init can call refresh
     * straight away for a returning shopper.
     */
    var selectedStore by mutableStateOf(restoreStore())
        private set
    /**
     * On only with a session token and the device preference enabled; applyStoreSelection and
     * onSessionChanged compute it again.
     */
    var huntNotificationsEnabled by mutableStateOf(
        session.token != null && deviceRegistration.huntNotificationPreference().enabled,
    )
        private set
    /**
     * True while setHuntNotifications waits for the server sync; further toggles are ignored until
     * it clears.
     */
    var huntNotificationsBusy by mutableStateOf(false)
        private set
    var huntNotificationsError by mutableStateOf<String?>(null)
        private set

    var stores by mutableStateOf<List<StoreSummary>>(emptyList())
        private set
    /**
     * Mostly set from the observed local snapshot; cleared while switching Stores, after deleting
     * the shown list, or on sign-out.
     */
    var activeList by mutableStateOf<ShoppingListRecord?>(null)
        private set
    /**
     * Every list this view model knows, possibly from several Stores; visibleShoppingLists filters
     * it to the selected Store.
     */
    var shoppingLists by mutableStateOf<List<ShoppingListRecord>>(emptyList())
        private set
    /**
     * Keyed by shopping-list entry id.
     */
    var matches by mutableStateOf<Map<Long, EntryMatchesRecord>>(emptyMap())
        private set
    /**
     * Set from the local snapshot only when it belongs to the snapshot's active list.
     */
    var route by mutableStateOf<ShoppingRouteRecord?>(null)
        private set
    var routeAdvertisements by mutableStateOf<List<RouteAdvertisementRecord>>(emptyList())
        private set
    /**
     * The map the current route was planned on, which may differ from storeMap, the Store's latest
     * map; refreshRouteMapInBackground reuses storeMap when the two ids agree.
     */
    var routeMap by mutableStateOf<StoreMapRecord?>(null)
        private set
    var storeMap by mutableStateOf<StoreMapRecord?>(null)
        private set
    var hunts by mutableStateOf<List<HuntRecord>>(emptyList())
        private set
    var mySightings by mutableStateOf<List<ItemRecord>>(emptyList())
        private set
    var selectedHunt by mutableStateOf<HuntRecord?>(null)
        private set
    var huntSubmissions by mutableStateOf<List<HuntSubmissionRecord>>(emptyList())
        private set
    var huntSightings by mutableStateOf<List<ItemRecord>>(emptyList())
        private set
    var notifications by mutableStateOf<List<NotificationRecord>>(emptyList())
        private set
    var productSuggestions by mutableStateOf<List<ProductSummary>>(emptyList())
        private set
    var productSearchLoading by mutableStateOf(false)
        private set
    var productSearchError by mutableStateOf<String?>(null)
        private set
    /**
     * Set when a list request starts; cleared only by the request that still owns listRequestKey,
     * or by a Store or session change.
     */
    var listLoading by mutableStateOf(false)
        private set
    var listError by mutableStateOf<String?>(null)
        private set
    var listNotice by mutableStateOf<String?>(null)
        private set
    /**
     * Guards rename and delete of whole lists; each of those returns early while it is set.
     */
    var listEditBusy by mutableStateOf(false)
        private set
    /**
     * Set before sharing and cleared when the share request ends, success or failure.
     */
    var listShareBusy by mutableStateOf(false)
        private set
    var sharedListPreview by mutableStateOf<ShoppingListSharePreviewRecord?>(null)
        private set
    var sharedListLoading by mutableStateOf(false)
        private set
    var sharedListCopyBusy by mutableStateOf(false)
        private set
    var sharedListError by mutableStateOf<String?>(null)
        private set
    /**
     * True during any route build or replan; map adds, product swaps and buildRoute return early
     * while it is set.
     */
    var routeBusy by mutableStateOf(false)
        private set
    var routeError by mutableStateOf<String?>(null)
        private set
    var routeAdvertisementError by mutableStateOf<String?>(null)
        private set
    /**
     * The message of the first sync issue in the local snapshot.
     */
    var progressSyncError by mutableStateOf<String?>(null)
        private set
    /**
     * True only when that first issue explicitly does not need authentication;
     * dismissProgressSyncError does nothing otherwise.
     */
    var progressSyncErrorDismissible by mutableStateOf(false)
        private set
    /**
     * Number of queued local changes not yet synced. Any nonzero value blocks sharing a list and
     * deleting the list on screen.
     */
    var progressSyncPendingCount by mutableStateOf(0)
        private set
    /**
     * Comes from the local snapshot; repeatTrip returns early while a repeat is already queued.
     */
    var repeatTripPending by mutableStateOf(false)
        private set
    /**
     * Id of the offer being added to the list; only one offer add runs at a time.
     */
    var advertisementActionId by mutableStateOf<Long?>(null)
        private set
    /**
     * Guards map-initiated adds and product swaps that rebuild the route; those actions return
     * early while this or routeBusy is set.
     */
    var mapItemAddBusy by mutableStateOf(false)
        private set
    var storeMapLoading by mutableStateOf(false)
        private set
    var storeMapError: String? by mutableStateOf(null)
        private set
    var huntsLoading by mutableStateOf(false)
        private set
    var huntsError: String? by mutableStateOf(null)
        internal set
    /**
     * Entry whose hunt is being created; blocks a second startHunt and any requestHuntFor until
     * the request ends.
     */
    var startingHuntEntryId: Long? by mutableStateOf(null)
        private set
    /**
     * Query of the hunt request in flight; non-null blocks further requests and startHunt-style
     * requests by text.
     */
    var huntRequestQuery by mutableStateOf<String?>(null)
        internal set
    var claimingHuntId: Long? by mutableStateOf(null)
        internal set
    var sightingsLoading by mutableStateOf(false)
        private set
    var sightingsLoadingMore by mutableStateOf(false)
        internal set
    var sightingsError: String? by mutableStateOf(null)
        internal set
    /**
     * Set when the last page came back full, SIGHTINGS_PAGE_SIZE items; a shorter page ends
     * paging.
     */
    var sightingsHasMore by mutableStateOf(false)
        internal set
    /**
     * Cleared only by the openHunt call whose version is still current.
     */
    var huntDetailLoading by mutableStateOf(false)
        private set
    var huntDetailError: String? by mutableStateOf(null)
        internal set
    /**
     * Shared by sighting submission, submission decisions and closing a hunt; each returns early
     * while it is set.
     */
    var huntActionBusy by mutableStateOf(false)
        internal set
    var huntActionMessage: String? by mutableStateOf(null)
        internal set

    /**
     * Trimmed text of the latest search; the launched job works on its own copy, so a later edit
     * cannot change what it sends.
     */
    private var productSearchQuery = ""
    /**
     * Token of the shared list last requested; loadSharedList skips reloading the same token while
     * its preview is shown, and a successful copy clears it.
     */
    private var loadedSharedListToken = ""
    /**
     * Search results that carry a survey label, keyed by surveyLookupKey, so an entry added from
     * one can find its candidate data later.
     */
    private val seenSurveyCandidates = SeenSurveyCandidateCache()
    // Matches already fetched, keyed by shopping list id.
    private val cachedMatchesByList = CachedMatchesByList()
    /**
     * Route id and offer id pairs whose impression has been sent or is in flight; a pair is
     * removed again if its request fails.
     */
    private val recordedAdvertisementImpressions: MutableSet<Pair<Long, Long>> = LinkedHashSet()

    /**
     * observeLocalState runs first so the snapshot collector is live before refresh persists
     * anything; the Store catalog loads in any case, and refresh runs only when a Store was
     * restored from prefs.
     */
    init {
        observeLocalState()
        loadStores()
        if (selectedStore != null) {
            refresh()
        }
    }

    /**
     * One placement answer can be in flight at a time; placementAnswerId names the placement the
     * busy flag and message belong to, with 0 meaning none.
     */
    var placementAnswerBusy by mutableStateOf(false)
        private set
    var placementAnswerMessage by mutableStateOf<String?>(null)
        private set
    var placementAnswerId by mutableStateOf(0L)
        private set

    /**
     * True only for a load with nothing on screen yet; later reloads keep the current list
     * visible.
     */
    val listInitialLoading: Boolean
        get() = listLoading && activeList == null

    companion object {
        private const val KEY_IMPORTED_PREFIX = "device_imported_for_list_"
        private const val KEY_STORE_CHAIN = "selected_store_chain"
        private const val KEY_STORE_CITY = "selected_store_city"
        private const val KEY_STORE_ID = "selected_store_id"
        private const val KEY_STORE_NAME = "selected_store_name"
        private const val KEY_STORE_REGION = "selected_store_region"
        private const val KEY_STORE_STREET = "selected_store_street"
        /**
         * A list loaded less than 60 000 ms ago is not reloaded by refreshCurrentList unless
         * forced.
         */
        private const val ListFreshnessWindowMs = 60000L
        private const val PREFS_NAME = "shopper_workflow"
        /**
         * Delay after the last keystroke before the search request is sent.
         */
        private const val PRODUCT_SEARCH_DEBOUNCE_MS = 250L
        /**
         * Page size for sightings and also the test for whether another page may exist.
         */
        private const val SIGHTINGS_PAGE_SIZE = 50
    }

    /**
     * A session token alone decides this, not a loaded user profile.
     */
    val signedIn get() = session.token != null

    // Unread new-list-match notifications in the selected Store.
    val unreadListMatches: List<NotificationRecord>
        get() {
            // Filtered by Store here as well, because applyStoreSelection does not clear
            // notifications, so records for a previous Store stay in notifications until
            // refreshNotifications replaces them.
            val store = selectedStore ?: return emptyList()
            return notifications.filter { it.eventType == "new_list_match" && it.readAt == null && it.storeId == store.id }
        }

    val visibleShoppingLists: List<ShoppingListRecord>
        get() = shoppingListsForStore(shoppingLists, selectedStore?.id)

    /**
     * Computed on every read from the active list's entries and the current matches; buildRoute
     * refuses to run while it is not empty.
     */
    val entriesNeedingProductSelection: List<ShoppingListEntryRecord>
        get() = entriesRequiringProductSelection(activeList?.entries ?: emptyList(), matches)

    /**
     * Restarts the snapshot collector for whoever is signed in now; collectLatest drops work on an
     * older snapshot once a newer one arrives. With no profile the old collector stays cancelled,
     * so the sync indicators are reset by hand, since no snapshot will arrive to reset them.
     */
    private fun observeLocalState() {
        localStateJob?.cancel()
        val profile = session.currentUser()
        if (profile != null) {
            val userId = profile.id
            localStateJob = viewModelScope.launch {
                localStore.observe(userId).collectLatest { state ->
                    applyLocalSnapshot(state)
                }
            }
            return
        }
        // Signed out: nothing is pending locally.
        progressSyncPendingCount = 0
        repeatTripPending = false
        progressSyncError = null
        progressSyncErrorDismissible = false
    }

    /**
     * Each call cancels the previous search, so only the newest query can publish suggestions. A
     * blank query, or no Store from either the active list or the selected Store, clears the
     * results at once without a request.
     */
    fun searchProducts(query: String) {
        productSearchQuery = query.trim()
        productSearchJob?.cancel()
        if (productSearchQuery.isEmpty()) {
            productSuggestions = emptyList()
            productSearchLoading = false
            productSearchError = null
            return
        }
        val storeId = activeList?.storeId ?: selectedStore?.id
        if (storeId == null) {
            productSuggestions = emptyList()
            productSearchLoading = false
            productSearchError = null
            return
        }
        // The job uses this copy, not the field, so it searches the text of this call even if
        // another call changes the field first.
        val searched = productSearchQuery
        productSearchLoading = true
        productSearchError = null
        productSearchJob = viewModelScope.launch {
            // Debounce typing before querying the server.
            delay(PRODUCT_SEARCH_DEBOUNCE_MS)
            // A newer keystroke cancels the job during the delay, so no request is made for text
            // that has already changed.
            try {
                val results = api.searchProducts(storeId, searched)
                productSuggestions = results
                // Only labelled products are remembered, since addProduct adds those by label and
                // their candidate data is looked up later by entry.
                for (product in results) {
                    if (!product.surveyLabel.isBlank()) {
                        seenSurveyCandidates[surveyLookupKey(product)] = product
                    }
                }
                productSearchError = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                productSuggestions = emptyList()
                productSearchError = "Couldn't search products for this Store."
            } finally {
                // A cancelled job leaves the loading flag to the search that replaced it, which
                // has already set it to true.
                if (isActive) {
                    productSearchLoading = false
                }
            }
        }
    }

    /**
     * Same as searching for an empty string: cancels any running search and clears results.
     */
    fun clearProductSearch() {
        searchProducts("")
    }

    /**
     * Tries the loaded Store catalog, then the selected Store, then a numbered label, so a name
     * shows even before the catalog has loaded.
     */
    fun storeName(storeId: Long): String =
        stores.firstOrNull { it.id == storeId }?.name
            ?: selectedStore?.takeIf { it.id == storeId }?.name
            ?: "Store #$storeId"

    /**
     * Resets all per-Store state, dropping the old Store's lists, then loads everything for the
     * new Store.
     */
    fun selectStore(store: StoreSummary) {
        applyStoreSelection(store, false)
        refresh()
    }

    /**
     * Ids of 0 or below, and the Store that is already selected, are ignored.
     */
    fun selectStoreForSharedList(storeId: Long) {
        if (storeId > 0L) {
            if (selectedStore?.id == storeId) {
                return
            }
            viewModelScope.launch {
                try {
                    // Reload the Store list only when the shared list's Store isn't known yet.
                    val availableStores = if (stores.any { it.id == storeId }) {
                        stores
                    } else {
                        mapsApi.listStores().also { stores = it }
                    }
                    // Failures here, including a Store missing from the fresh catalog, are shown
                    // in sharedListError rather than listError.
                    val store = availableStores.firstOrNull { it.id == storeId }
                        ?: throw IllegalStateException("The shared list's Store is no longer available.")
                    applyStoreSelection(store, false)
                    refresh()
                } catch (e: Exception) {
                    sharedListError = e.message ?: "Couldn't open the shared list's Store."
                }
            }
        }
    }

    /**
     * Besides invalidating requests, it stashes the outgoing list's matches before activeList is
     * cleared, so switching back can show them at once. keepShoppingLists is true when
     * selectShoppingList switches to another Store's list, so the picker keeps every list it knows
     * during the switch.
     */
    private fun applyStoreSelection(store: StoreSummary, keepShoppingLists: Boolean) {
        // Invalidate any in-flight requests for the previous store.
        listRequestVersion += 1
        storeMapRequestVersion += 1
        huntRequestVersion += 1
        listRequestKey = null
        listLoadedAtMs = 0L
        listLoading = false
        mapItemAddBusy = false
        storeMapLoading = false
        selectedStore = store
        // Computed the same way as in the initializer; a missing token forces it off.
        huntNotificationsEnabled = session.token != null && deviceRegistration.huntNotificationPreference().enabled
        // Remember the chosen store across app launches.
        prefs.edit {
            // These literal keys are the same strings as the KEY_STORE_* constants, and
            // restoreStore reads them back by the same names, so the two places must change
            // together.
            putLong("selected_store_id", store.id)
            putString("selected_store_name", store.name)
            putString("selected_store_chain", store.chain)
            putString("selected_store_street", store.street)
            putString("selected_store_city", store.city)
            putString("selected_store_region", store.region)
        }
        // Must run before activeList is cleared, since it reads the active list's id.
        stashActiveListMatches()
        activeList = null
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

    /**
     * Called when the shopper signs in or out. Bumping the list, sighting and notification
     * versions discards responses made with the old token, and observeLocalState moves the
     * snapshot collector to the new user. Signing out stops the hunt presence service and clears
     * all personal state; signing in resumes work paused for authentication and schedules a sync.
     * Ends with refresh, which without a token shows the sign-in prompt in listError.
     */
    fun onSessionChanged() {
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
            session.currentUser()?.let { profile ->
                val userId = profile.id
                // Resume queued work that was paused for authentication, then schedule a sync.
                viewModelScope.launch {
                    localStore.resumeAuthenticationRequired(userId)
                    ShopperSyncScheduler.enqueue(getApplication<Application>(), userId)
                }
            }
        }
        refresh()
    }

    fun dismissListNotice() {
        listNotice = null
    }

    /**
     * Only dismissible, non-authentication errors can be cleared here; clearing also asks the
     * local store to drop this user's rejected mutations.
     */
    fun dismissProgressSyncError() {
        if (!progressSyncErrorDismissible) return
        val userId = session.currentUser()?.id ?: return
        progressSyncError = null
        progressSyncErrorDismissible = false
        viewModelScope.launch {
            localStore.clearRejectedMutations(userId)
        }
    }

    /**
     * The preference is saved and the presence service started or stopped before the server sync,
     * so the phone follows the choice even if the sync fails. Turning alerts on needs a token,
     * turning them off does not, and calls while a sync is running are ignored.
     */
    fun setHuntNotifications(enabled: Boolean) {
        if (huntNotificationsBusy) return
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
                huntNotificationsBusy = false
            }
        }
    }

    /**
     * Loads everything for the selected Store: the map and Hunts regardless of sign-in, then, with
     * a token and a live Store id above 0, notifications and the list bundle. List state is
     * written only while this request is still current, and route and matches follow in
     * hydrateListDetails. listLoadedAtMs is stamped only after hydration, so listRefreshDue stays
     * true when a newer request has taken over.
     */
    fun refresh() {
        val store = selectedStore ?: return
        refreshStoreMap()
        refreshHunts(store)
        val token = session.token
        if (token == null || store.id <= 0) {
            listLoading = false
            listError = if (token == null) "Sign in to sync your list and build a route." else "Choose a live store to sync your list."
            return
        }
        refreshNotifications(token)
        val requestKey = store.id to token
        // The same Store and token already loading means this call would only repeat that request.
        if (listLoading && listRequestKey == requestKey) return
        val requestVersion = ++listRequestVersion
        listRequestKey = requestKey
        listLoading = true

        viewModelScope.launch {
            try {
                val fetchedBundle: ShoppingListBundleRecord = loadStoreBundle(token, store.id)
                val fetchedList = fetchedBundle.list
                // Runs before publishing; after the first success for a list id it returns without
                // a request.
                importLegacyListOnce(token, fetchedList.id)
                // A superseded request leaves the list state alone but still hydrates details.
                if (isCurrentListRequest(requestVersion, requestKey)) {
                    val baseLists = fetchedBundle.lists.ifEmpty { listOf(fetchedList) }
                    // Carries cached entries over for lists other than the one opened, following
                    // mergeCachedListEntries.
                    shoppingLists = mergeCachedListEntries(baseLists, shoppingLists, fetchedList.id)
                    publishActiveList(fetchedList)
                    listError = null
                }
                hydrateListDetails(token, fetchedBundle, requestVersion, requestKey)
                if (isCurrentListRequest(requestVersion, requestKey)) {
                    listLoadedAtMs = System.currentTimeMillis()
                }
            } catch (error: LoginRequiredException) {
                // A rejected login clears the stored session and shows its message, but only if no
                // newer request has taken over.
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
                // Uses the check without the token comparison, so a request whose token was
                // cleared by sign-out still releases the loading flag when nothing newer has
                // started.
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

    /**
     * Same as addEntry but rebuilds the current route around the new entry; with no route the
     * entry is only added.
     */
    fun addMapEntry(text: String) {
        addEntry(text, null, rebuildRoute = true)
    }

    /**
     * Map counterpart of addProduct; the trailing true is rebuildRoute.
     */
    fun addMapProduct(product: ProductSummary) {
        addEntry(
            product.surveyLabel.ifBlank { product.name },
            if (product.id > 0 && product.surveyLabel.isBlank()) product else null,
            product.surveyCandidateKey,
            product.placementId,
            true,
        )
    }

    /** Records one impression per advertisement on the current route. A successfully
     * recorded impression is not sent again; a failed one may be retried later. */
    fun recordAdvertisementImpressions() {
        val token = session.token ?: return
        val activeRoute = route ?: return
        routeAdvertisements.forEach { advertisement ->
            val key = activeRoute.id to advertisement.id
            // add returns false for a pair already sent or in flight, so repeated calls send each
            // impression once.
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

    fun dismissAdvertisement(advertisement: RouteAdvertisementRecord) {
        // requireSignIn returns Unit, so returning its result both sets the sign-in message and
        // ends this Unit function.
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
                // The offer stays hidden even when the dismissal fails; only an error message is
                // added.
                routeAdvertisementError = error.message
                    ?: "The offer was hidden, but the dismissal could not sync."
            }
        }
    }

    /**
     * One offer at a time, and an offer whose product is already an open entry is refused. The
     * click event is sent on a best-effort basis, the add itself must succeed, then the offer is
     * hidden and an "add" event is sent from a separate coroutine so it does not hold up
     * enrichment. Enrichment failures are ignored.
     */
    fun addAdvertisementToList(advertisement: RouteAdvertisementRecord) {
        if (advertisementActionId != null) return
        val token = session.token ?: return requireSignIn()
        val list = activeList ?: return
        val activeRoute = route ?: return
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
                    queryText = advertisement.productName,
                    selectedProductId = advertisement.productId,
                )
                // Appends only if the same list is still active, so switching lists during the
                // request leaves the newly opened list untouched.
                activeList?.takeIf { it.id == list.id }?.let {
                    persistList(it.copy(entries = it.entries + entry))
                }
                routeAdvertisements = routeAdvertisements.filterNot { it.id == advertisement.id }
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
                coroutineScope {
                    runCatching {
                        api.enrichEntries(token, list.storeId, list.id)
                    }
                }
            } catch (error: Exception) {
                handleListError(error, "Couldn't add \"${advertisement.productName}\".")
            } finally {
                // Clears the flag only if it still names this offer.
                if (advertisementActionId == advertisement.id) advertisementActionId = null
            }
        }
    }

    /**
     * Validates and checks for duplicates before any network call, so a duplicate shows a list
     * error at once. The route, floor and replan start point are captured when tapped, before
     * launching. With rebuildRoute, the add is refused while another map add or route build runs
     * and the route is replanned afterwards; a plain add only refreshes matches.
     */
    private fun addEntry(
        text: String,
        selectedProduct: ProductSummary?,
        surveyCandidateKey: String? = null,
        placementId: Long? = null,
        rebuildRoute: Boolean = false,
    ) {
        val query = text.trim()
        // The sign-in check comes before the blank-text check, so a signed-out tap on an empty
        // field still shows the sign-in message.
        val token = session.token ?: run { requireSignIn(); return }
        val list = activeList ?: return
        if (query.isEmpty()) return
        if (rebuildRoute && (mapItemAddBusy || routeBusy)) return

        val activeDuplicate = list.findActiveDuplicate(
            query,
            selectedProduct?.id,
            surveyCandidateKey.orEmpty(),
        )
        if (activeDuplicate != null) {
            listError = "${activeDuplicate.queryText} is already on your list."
            return
        }

        val currentRoute = route
        // The floor falls back from the route to the Store map to "Ground".
        val floor = currentRoute?.floor ?: storeMap?.floor ?: "Ground"
        val replanStart = currentRoute?.replanStartPoint(latestPickedStopId)
        if (rebuildRoute) mapItemAddBusy = true
        viewModelScope.launch {
            try {
                val newEntry = api.addEntry(
                    token,
                    list.id,
                    query,
                    selectedProduct?.id,
                    surveyCandidateKey,
                    placementId,
                )
                val current = activeList
                // Appends only to the list the entry was added to, and only if it is still active.
                if (current != null && current.id == list.id) {
                    persistList(current.copy(entries = current.entries + newEntry))
                }
                listError = null

                if (rebuildRoute) {
                    coroutineScope {
                        // With no route there is nothing to rebuild, and matches are not refreshed
                        // in this branch either.
                        if (currentRoute != null) {
                            rebuildRouteAfterMapAdd(
                                token = token,
                                listId = list.id,
                                floor = floor,
                                startPoint = replanStart,
                                entryIds = currentRoute.incrementalReplanEntryIds(listOf(newEntry.id), latestPickedStopId),
                                appendRouteId = currentRoute.id,
                            )
                        }
                    }
                } else {
                    refreshMatchesAfterAdd(token, list.id)
                }
            } catch (exc: Exception) {
                handleListError(exc, "Couldn't add \"$query\".")
            } finally {
                if (rebuildRoute) mapItemAddBusy = false
            }
        }
    }

    /**
     * Replans the existing route, passed as appendRouteId, for the given entry ids from
     * startPoint. If any of those entries still needs a product choice it stops with a message and
     * sends nothing. On success it persists the route and starts background loads for offers and
     * the route map. On a "product_selection_required" error the matches are reloaded first, so
     * entriesNeedingProductSelection follows the server, then the route error message is shown.
     */
    internal suspend fun rebuildRouteAfterMapAdd(
        token: String,
        listId: Long,
        floor: String,
        startPoint: StoreMapPoint?,
        entryIds: List<Long>,
        appendRouteId: Long,
        refreshMatchesOnSelectionError: Boolean = true,
    ) {
        val selectionEntries = entriesNeedingProductSelection.filter { it.id in entryIds }
        if (selectionEntries.isNotEmpty()) {
            routeError = selectionEntries.selectionRequiredMessage()
            return
        }
        routeBusy = true
        routeError = null
        routeAdvertisementError = null
        try {
            val result = api.buildRoute(token, listId, floor, startPoint, entryIds, appendRouteId)
            persistRoute(result)
            refreshRouteAdvertisementsInBackground(token, result)
            refreshRouteMapInBackground(result, "Route updated, but its Store map could not load.")
        } catch (exc: Exception) {
            if (refreshMatchesOnSelectionError && exc is ApiException && exc.code == "product_selection_required") {
                try {
                    loadMatches(token, listId)
                } catch (_: Exception) {
                    // Keep the route error below.
                }
            }
            routeError = friendlyRouteError(exc)
        } finally {
            routeBusy = false
        }
    }

    /**
     * Load the catalog of stores the shopping map knows about and keep the current selection,
     * taken from the new list when it is still there.
     */
    private fun loadStores() {
        storeSearchJob?.cancel()
        storeSearchJob = viewModelScope.launch {
            try {
                val loaded = mapsApi.listStores()
                stores = loaded
                val previous = selectedStore
                selectedStore = stores.firstOrNull { it.id == previous?.id } ?: previous
            } catch (_: Exception) {
                // Store picker failures stay quiet.
            }
        }
    }

    /**
     * Called on a Store change so suggestions searched for the old Store are not offered for the
     * new one.
     */
    private fun clearProductSuggestions() {
        productSearchJob?.cancel()
        productSearchQuery = ""
        productSuggestions = emptyList()
        productSearchLoading = false
        productSearchError = null
    }

    /**
     * Takes over the list request slot like refresh, so an older list load can no longer write
     * over the new list. A blank name, or a list load already running, is ignored. After creating,
     * the list is fetched again, placed first among the lists, and made active with matches,
     * offers and route map reset.
     */
    fun createShoppingList(name: String) {
        val listToken = session.token ?: run {
            requireSignIn()
            return
        }
        val store = selectedStore ?: return
        val trimmed = name.trim()
        if (trimmed.isEmpty() || listLoading) return

        listNotice = null
        // Same effect as incrementing listRequestVersion in place; the new value is kept for the
        // currency checks.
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
                shoppingLists = listOf(refreshed) + shoppingLists.filterNot { it.id == refreshed.id }
                publishActiveList(refreshed)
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
                if (isLatestListRequest(requestVersion, requestKey)) {
                    listLoading = false
                    listRequestKey = null
                }
            }
        }
    }

    /**
     * Sharing is refused while local changes are pending; in that case a sync is enqueued for the
     * user before the message is shown.
     */
    fun createShoppingListShare(list: ShoppingListRecord, onReady: (String) -> Unit) {
        val listToken = session.token ?: run {
            requireSignIn()
            return
        }
        if (listShareBusy) return
        listShareBlockedMessage(progressSyncPendingCount)?.let { message ->
            session.currentUser()?.let { ShopperSyncScheduler.enqueue(getApplication(), it.id) }
            listError = message
            return
        }
        listShareBusy = true
        listError = null
        viewModelScope.launch {
            // Hands off to the private overload, which launches the share request and clears
            // listShareBusy when it ends.
            createShoppingListShare(listToken, list, onReady)
        }
    }

    /**
     * Reopening the same token is skipped only while its preview is shown; after a failed load the
     * same token is fetched again.
     */
    fun loadSharedList(token: String) {
        val normalizedToken = token.trim()
        if (normalizedToken.isEmpty()) {
            sharedListError = "This shared-list link is invalid."
            return
        }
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

    /**
     * Copies the shared list into the shopper's account, then switches to the copy's Store,
     * loading the Store catalog if that Store is unknown, and shows only the copy in the picker.
     * applyStoreSelection must run before shoppingLists and publishActiveList are set, because it
     * clears both. onCopied is called last, after the state is in place.
     */
    fun copySharedList(token: String, onCopied: () -> Unit) {
        val userToken = session.token
        if (userToken == null) {
            sharedListError = "Sign in to add this list to your account."
            return
        }
        if (sharedListCopyBusy) return
        sharedListCopyBusy = true
        sharedListError = null
        viewModelScope.launch {
            try {
                var copied = api.copySharedList(userToken, token.trim())
                var copiedStore = stores.firstOrNull { it.id == copied.storeId }
                // Reload the store catalogue when the copied list's store isn't known yet.
                if (copiedStore == null) {
                    stores = mapsApi.listStores()
                    copiedStore = stores.firstOrNull { it.id == copied.storeId }
                }
                // error throws an IllegalStateException, which the catch below turns into
                // sharedListError with this text.
                val targetStore = copiedStore ?: error(
                    "The shared list's Store is no longer available.",
                )
                applyStoreSelection(targetStore, keepShoppingLists = false)
                shoppingLists = listOf(copied)
                publishActiveList(copied)
                listNotice = "Copied \"${copied.name}\" to your lists."
                sharedListPreview = null
                loadedSharedListToken = ""
                onCopied()
            } catch (error: Exception) {
                if (error is LoginRequiredException) session.clear()
                sharedListError =
                    friendlyApiErrorMessage(error, "Couldn't copy this shared list.")
            } finally {
                sharedListCopyBusy = false
            }
        }
    }

    /**
     * Ignores blank names, an unchanged name and a rename already running. On success the name
     * changes in shoppingLists and, when the renamed list is active, activeList is set and
     * persisted so the snapshot agrees.
     */
    fun renameShoppingList(list: ShoppingListRecord, name: String) {
        val token = session.token
        if (token == null) {
            requireSignIn()
            return
        }
        val nextName = name.trim()
        if (nextName.isEmpty() || nextName == list.name || listEditBusy) return
        listEditBusy = true
        viewModelScope.launch {
            try {
                val renamed = api.renameList(token, list.id, nextName)
                shoppingLists = shoppingLists.map { existing ->
                    if (existing.id == list.id) existing.copy(
                        name = renamed
                            .name,
                    ) else existing
                }
                // This local shadows the property, which is why the assignment below names it
                // through this@ShopperViewModel.
                val activeList = activeList
                if (activeList != null && activeList.id == list.id) {
                    val renamedActive = activeList.copy(name = renamed.name)
                    this@ShopperViewModel.activeList = renamedActive
                    persistList(renamedActive)
                }
                listError = null
            } catch (error: Exception) {
                handleListError(error, "Couldn't rename \"${list.name}\".")
            } finally {
                listEditBusy = false
            }
        }
    }

    /**
     * Clearing listRequestKey lets refresh start even when the same Store and token are loading,
     * so a forced reload is not swallowed by that check; the older request then fails
     * isLatestListRequest.
     */
    fun refreshCurrentList(force: Boolean = false) {
        if (!force && !listRefreshDue()) return
        listRequestKey = null
        refresh()
    }

    /**
     * Due when no list is open, nothing has been stamped, or 60 000 ms have passed. Example:
     * loaded at 10 000 ms and now 65 000 ms gives 55 000, under the window, so not due.
     */
    private fun listRefreshDue(): Boolean {
        val listId = activeList?.id
        return listId == null ||
            listLoadedAtMs == 0L ||
            System.currentTimeMillis() - listLoadedAtMs >= ListFreshnessWindowMs
    }

    /**
     * Deletes on the server first; only after success are the local list, its cached matches and,
     * for the shown list, the route state removed. Deleting the shown list then switches to the
     * next list of the same Store, or refreshes when none is left.
     */
    fun deleteShoppingList(list: ShoppingListRecord) {
        val token = session.token ?: return requireSignIn()
        if (listEditBusy) return
        val deletingActiveList = activeList?.id == list.id
        listDeleteBlockedMessage(progressSyncPendingCount, deletingActiveList)?.let {
            listError = it
            return
        }
        listNotice = null
        listEditBusy = true
        viewModelScope.launch {
            try {
                api.deleteList(token, list.id)
            } catch (error: Exception) {
                handleListError(error, "Couldn't delete \"${list.name}\".")
                return@launch
            } finally {
                listEditBusy = false
            }
            // Looked up among the selected Store's lists in their current order, skipping the
            // deleted id.
            val remainingListId = nextListAfterDelete(
                lists = shoppingLists,
                deletedListId = list.id,
                storeId = selectedStore?.id,
            )
            val deletedName = list.name
            shoppingLists = shoppingLists.filterNot { it.id == list.id }
            cachedMatchesByList.remove(list.id)
            listError = null
            if (!deletingActiveList) return@launch

            activeList = null
            matches = emptyMap()
            route = null
            routeAdvertisements = emptyList()
            routeMap = null
            routeError = null
            routeAdvertisementError = null
            // Clears the stored active list and route for this user.
            persistTrip(null, null)
            listRequestKey = null
            listLoadedAtMs = 0L
            listNotice = listDeletedNotice(deletedName, remainingListId == null)
            if (remainingListId != null) {
                selectShoppingList(remainingListId)
            } else {
                refresh()
            }
        }
    }

    /**
     * Opens a list, switching Store first if the list belongs to another Store. Reopening the
     * active list is skipped only when its entries are loaded; an empty active list is fetched
     * again. A cached copy is shown at once while the exact bundle loads, and the response
     * replaces it only if this request is still current.
     */
    fun selectShoppingList(listId: Long) {
        val token = session.token ?: return requireSignIn()
        if (
            activeList?.id == listId &&
            activeList?.entries?.isNotEmpty() == true
        ) return
        val listSummary =
            shoppingLists.firstOrNull { it.id == listId }
                ?: activeList?.takeIf { it.id == listId }
                ?: return
        // The list's Store must be in the catalog or be the selected Store; otherwise the switch
        // stops with an error.
        val listStore = stores.firstOrNull { it.id == listSummary.storeId }
            ?: selectedStore?.takeIf { it.id == listSummary.storeId }
            ?: run {
                listError = "That list's Store is not available. Refresh the Store picker and try again."
                return
            }
        if (selectedStore?.id != listStore.id) {
            // keepShoppingLists keeps the picker's lists during the switch; the map and Hunts are
            // refreshed directly because refresh would fetch the Store's default bundle rather
            // than this list.
            applyStoreSelection(listStore, keepShoppingLists = true)
            refreshStoreMap()
            refreshHunts(listStore)
        }
        listNotice = null
        val version = ++listRequestVersion
        val requestKey = listStore.id to token
        listRequestKey = requestKey
        listLoading = true
        viewModelScope.launch {
            if (isCurrentListRequest(version, requestKey)) {
                // Show the cached copy of the list while the exact bundle loads.
                cachedListForSwitch(shoppingLists, activeList?.id, listId)?.let { cachedList ->
                    publishActiveList(cachedList)
                    // Checked again because publishActiveList suspends while persisting, and a
                    // newer request may start meanwhile.
                    if (isCurrentListRequest(version, requestKey)) {
                        matches = cachedMatchesByList[cachedList.id].orEmpty()
                    }
                }
            }
            try {
                val bundle = exactListBundle(token, listStore.id, listId)
                val opened = bundle.list
                if (isCurrentListRequest(version, requestKey)) {
                    publishActiveList(opened)
                    val cachedList = shoppingLists
                    shoppingLists =
                        if (cachedList.any { it.id == opened.id }) {
                            cachedList.map { if (it.id == opened.id) opened else it }
                        } else {
                            listOf(opened) + cachedList
                        }
                    listError = null
                }
                // hydrateListDetails has its own currency checks, so it runs even when this
                // response was superseded.
                hydrateListDetails(token, bundle, version, requestKey)
            } catch (error: Exception) {
                if (isCurrentListRequest(version, requestKey)) {
                    handleListError(error, "Couldn't open that shopping list.")
                }
            } finally {
                if (isLatestListRequest(version, requestKey)) {
                    listLoading = false
                    listRequestKey = null
                }
            }
        }
    }

    /**
     * Marks the notification read first, and a failure there leaves the list unopened. A
     * notification without a list id, or for the active list, forces a reload; otherwise the
     * shopper is switched to that list.
     */
    fun openListMatch(notification: NotificationRecord) {
        val token = session.token
        if (token == null) {
            requireSignIn()
            return
        }
        val listId = notification.shoppingListId
        viewModelScope.launch {
            try {
                val updated = api.markNotification(token, notification.id, true)
                notifications = notifications.map { if (it.id == updated.id) updated else it }
                if (listId == null) {
                    refreshCurrentList(true)
                } else if (activeList?.id == listId) {
                    refreshCurrentList(true)
                } else {
                    selectShoppingList(listId)
                }
            } catch (error: Exception) {
                handleListError(error, "Couldn't open this new match.")
            }
        }
    }

    /**
     * Optimistic: the entry shows the chosen product, or none for null, before the server
     * confirms, and the original entry is put back on failure. Matches reload afterwards so the
     * choice is reflected there.
     */
    fun selectCandidate(entry: ShoppingListEntryRecord, productId: Long?) {
        val token = session.token
        if (token == null) {
            requireSignIn()
            return
        }
        val list = activeList ?: return
        viewModelScope.launch {
            replaceEntry(entry.copy(selectedProductId = productId))
            try {
                val updated = api.selectEntryProduct(token, list.id, entry.id, productId)
                replaceEntry(updated)
                loadMatches(token, list.id)
                listError = null
                routeError = null
            } catch (error: Exception) {
                replaceEntry(entry)
                handleListError(error, "Couldn't select that product.")
            }
        }
    }

    /**
     * Map version of selectCandidate that also replans the route around the entry when a route
     * exists. Floor and start point are captured before launching; the inner catch rolls back the
     * entry, and the outer finally always releases mapItemAddBusy.
     */
    fun selectMapCandidate(entry: ShoppingListEntryRecord, productId: Long) {
        val token = session.token
        if (token == null) {
            requireSignIn()
            return
        }
        val list = activeList ?: return
        if (mapItemAddBusy || routeBusy) return
        val activeRoute = route
        val routeFloor = activeRoute?.floor ?: storeMap?.floor ?: "Ground"
        val origin = activeRoute?.replanStartPoint(latestPickedStopId)
        mapItemAddBusy = true
        viewModelScope.launch {
            replaceEntry(entry.copy(selectedProductId = productId))
            try {
                try {
                    val updated = api.selectEntryProduct(token, list.id, entry.id, productId)
                    replaceEntry(updated)
                    loadMatches(token, list.id)
                    listError = null
                    val entryIds = when (activeRoute) {
                        null -> listOf(entry.id)
                        else -> activeRoute.incrementalReplanEntryIds(listOf(entry.id), latestPickedStopId) ?: listOf(entry.id)
                    }
                    if (activeRoute != null) {
                        rebuildRouteAfterMapAdd(token, list.id, routeFloor, origin, entryIds, activeRoute.id)
                    }
                } catch (error: Exception) {
                    replaceEntry(entry)
                    handleListError(error, "Couldn't select that product.")
                }
            } finally {
                mapItemAddBusy = false
            }
        }
    }

    /**
     * Unlike selectMapCandidate, this also runs without a route. mapItemAddBusy is taken only when
     * a route will be rebuilt, but the busy checks apply either way.
     */
    fun chooseEntryProduct(
        entry: ShoppingListEntryRecord,
        product: ProductSummary
    ) {
        val token = session.token
        if (token == null) {
            requireSignIn()
            return
        }
        val listRecord = activeList ?: return
        if (mapItemAddBusy || routeBusy) return

        val optimistic = entryWithProductChoice(entry, product)
        val currentRoute = route
        val floor = currentRoute?.floor ?: storeMap?.floor ?: "Ground"
        val start = currentRoute?.replanStartPoint(latestPickedStopId)
        val isRoutedSwap = currentRoute != null
        if (isRoutedSwap) mapItemAddBusy = true

        viewModelScope.launch {
            // Show the choice right away; it is rolled back if the request fails.
            replaceEntry(optimistic)
            try {
                val saved = api.chooseEntryProduct(token, listRecord.id, entry.id, product)
                replaceEntry(saved)
                loadMatches(token, listRecord.id)
                listError = null
                routeError = null
                if (currentRoute != null) {
                    val changedEntryIds = currentRoute.incrementalReplanEntryIds(
                        addedEntryIds = listOf(entry.id),
                        preferredStopId = latestPickedStopId
                    )
                    rebuildRouteAfterMapAdd(
                        token = token,
                        listId = listRecord.id,
                        floor = floor,
                        startPoint = start,
                        entryIds = changedEntryIds,
                        appendRouteId = currentRoute.id
                    )
                }
            } catch (error: Exception) {
                replaceEntry(entry)
                handleListError(error, "Couldn't choose ${product.name}.")
            } finally {
                if (isRoutedSwap) mapItemAddBusy = false
            }
        }
    }

    /**
     * Gives each placement its own view of the single busy flag: only the placement in flight
     * reports busy.
     */
    fun placementAnswerBusyFor(placementId: Long): Boolean =
        placementAnswerBusy && placementAnswerId == placementId

    fun placementAnswerMessageFor(placementId: Long): String? =
        placementAnswerMessage?.takeIf { placementAnswerId == placementId }

    /**
     * Resetting the id to 0 makes placementAnswerMessageFor return null for every placement.
     */
    fun clearPlacementAnswer() {
        placementAnswerMessage = null
        placementAnswerId = 0L
    }

    /**
     * Works signed out as well, since the token may be null. Ids of 0 or below, and answers while
     * another is in flight, are ignored. The message is picked in order: relocated, points for a
     * pinned spot, a sign-in nudge for a pin without a token, already pinned, plain yes; a plain
     * no shows nothing. Example: a pin with 5 points awarded and no relocation gives the "+5
     * points" message. Matches reload for the active list afterwards when signed in.
     */
    fun answerPlacement(
        placementId: Long,
        present: Boolean,
        point: StoreMapPoint? = null,
        mapNodeId: String? = null
    ) {
        if (placementId <= 0L || placementAnswerBusy) return
        placementAnswerBusy = true
        placementAnswerMessage = null
        placementAnswerId = placementId
        viewModelScope.launch {
            try {
                val receipt = api.confirmPlacement(
                    token = session.token,
                    placementId = placementId,
                    present = present,
                    mapX = point?.x,
                    mapY = point?.y,
                    mapNodeId = mapNodeId
                )
                placementAnswerMessage = when {
                    receipt.relocated -> "Thanks — the map now shows it where you put it."
                    point != null && receipt.pointsAwarded > 0 ->
                        "Thanks, +${receipt.pointsAwarded} points. Whoever takes the hunt will start there."
                    point != null && session.token == null ->
                        "Thanks. Sign in next time and pins like this earn points."
                    point != null -> "Thanks — you have already pinned this one."
                    present -> "Thanks — marked as here."
                    else -> null
                }
                val token = session.token
                val listRecord = activeList
                if (token != null && listRecord != null) {
                    refreshMatchesAfterAdd(token, listRecord.id)
                }
            } catch (error: Exception) {
                placementAnswerMessage = error.message ?: "Could not send that answer."
            } finally {
                placementAnswerBusy = false
            }
        }
    }

    /**
     * Sends a "not present" answer, then starts a hunt for the entry. startHunt launches its own
     * coroutine, so the thanks message is set without waiting for the hunt to be created.
     */
    fun reportNotHere(entry: ShoppingListEntryRecord, placementId: Long) {
        if (placementId <= 0L || placementAnswerBusy) return
        placementAnswerBusy = true
        placementAnswerMessage = null
        placementAnswerId = placementId
        viewModelScope.launch {
            try {
                api.confirmPlacement(session.token, placementId, false)
                startHunt(entry)
                placementAnswerMessage = "Thanks — asking shoppers in the store now."
                session.token?.let { token -> activeList?.id?.let { refreshMatchesAfterAdd(token, it) } }
            } catch (e: Exception) {
                placementAnswerMessage = e.message ?: "Could not send that report."
            } finally {
                placementAnswerBusy = false
            }
        }
    }

    /**
     * Entries that have a stop on this list's route are toggled through updateStop: picked or
     * skipped stops, and completed entries, go back to pending, and anything else becomes picked.
     * Example: a stop with status "skipped" goes to "pending". Entries without a stop are queued
     * as completion changes in the local store and synced later.
     */
    fun toggleEntry(entry: ShoppingListEntryRecord) {
        if (session.token == null) { requireSignIn(); return }
        val userId = session.currentUser()?.id ?: run { requireSignIn(); return }
        val list = activeList ?: return
        // A route that belongs to another list is ignored.
        val currentRoute = route.takeIf { it?.shoppingListId == list.id }
        val stop = currentRoute?.stops?.firstOrNull { it.shoppingListEntryId == entry.id }
        val wasCompleted = entry.completedAt != null || stop?.status == "picked"

        if (stop != null) {
            val nextStatus = if (stop.status == "picked" || stop.status == "skipped" || wasCompleted) "pending" else "picked"
            updateStop(stop, nextStatus)
            return
        }

        viewModelScope.launch {
            try {
                localStore.enqueueEntryCompletion(userId, list.id, entry.id, completed = !wasCompleted)
                ShopperSyncScheduler.enqueue(getApplication<Application>(), userId)
                listError = null
            } catch (e: Exception) {
                handleListError(e, "Couldn't update ${entry.queryText}.")
            }
        }
    }

    /**
     * Changes only entries not already in the target state, and does nothing when none are left.
     * With a route for this list, entries on it update their stop and the rest update their
     * completion directly in the local store; without a route, completions are enqueued. A sync is
     * enqueued once at the end either way.
     */
    fun setAllEntriesCompleted(completed: Boolean) {
        if (session.token == null) { requireSignIn(); return }
        val userId = session.currentUser()?.id ?: run { requireSignIn(); return }
        val list = activeList ?: return
        val pending = list.entries.filter { (it.completedAt != null) != completed }
        if (pending.isEmpty()) return
        val currentRoute = route.takeIf { it?.shoppingListId == list.id }
        val stopsByEntry = (currentRoute?.stops ?: emptyList()).associateBy { it.shoppingListEntryId }
        viewModelScope.launch {
            try {
                if (currentRoute != null) {
                    pending.forEach { entry ->
                        val stop = stopsByEntry[entry.id]
                        if (stop != null) {
                            localStore.updateStopStatus(
                                userId = userId,
                                shoppingListId = list.id,
                                routeId = currentRoute.id,
                                stopId = stop.id,
                                status = if (completed) "picked" else "pending",
                            )
                        } else if (completed) {
                            localStore.updateEntryCompletion(userId, list.id, entry.id, true, null)
                        } else {
                            localStore.updateEntryCompletion(userId, list.id, entry.id, false, null)
                        }
                    }
                    ShopperSyncScheduler.enqueue(getApplication<Application>(), userId)
                } else {
                    pending.forEach { entry ->
                        localStore.enqueueEntryCompletion(userId, list.id, entry.id, completed)
                    }
                    ShopperSyncScheduler.enqueue(getApplication<Application>(), userId)
                }
                listError = null
            } catch (e: Exception) {
                handleListError(e, "Couldn't update all items.")
            }
        }
    }

    /**
     * Optimistic: the list without the entry is persisted first, and the original entries are
     * persisted again if the server delete fails; the entry's matches are dropped before the
     * request. If an in-progress route covers the entry, it is replanned from the last picked stop
     * with the remaining ids; with no ids left it is not rebuilt.
     */
    fun deleteEntry(entry: ShoppingListEntryRecord) {
        val token = session.token ?: run { requireSignIn(); return }
        val list = activeList ?: return
        val beforeEntries = list.entries
        val currentRoute = route?.takeIf {
            it.shoppingListId == list.id &&
                it.status == "in_progress" &&
                it.representsEntry(entry.id)
        }
        val floor = currentRoute?.floor ?: storeMap?.floor ?: "Ground"
        val startPoint = currentRoute?.replanStartPoint(latestPickedStopId)
        // The replan ids leave out the deleted entry, and are empty when no in-progress route
        // covers it.
        val entryIds = currentRoute?.let { hunt ->
            hunt.incrementalReplanEntryIds(emptyList(), latestPickedStopId).filter { it != entry.id }
        }.orEmpty()

        matches = matches - entry.id
        viewModelScope.launch {
            // Remove the entry locally first and restore it if the server delete fails.
            persistList(list.copy(entries = beforeEntries.filterNot { it.id == entry.id }))
            try {
                api.deleteEntry(token, list.id, entry.id)
                listError = null
            } catch (e: Exception) {
                persistList(list.copy(entries = beforeEntries))
                handleListError(e, "Couldn't delete ${entry.queryText}.")
                return@launch
            }
            if (currentRoute != null && entryIds.isNotEmpty()) {
                rebuildRouteAfterMapAdd(token, list.id, floor, startPoint, entryIds, currentRoute.id)
            }
        }
    }

    /**
     * Builds a fresh route for the whole list on one floor. Refused while another build runs or
     * while any entry still needs a product choice. onReady runs only after the route is persisted
     * and the background loads have been started.
     */
    fun buildRoute(floor: String, onReady: () -> Unit) {
        val token = session.token ?: return requireSignIn()
        val list = activeList ?: return
        if (routeBusy) return
        if (entriesNeedingProductSelection.isNotEmpty()) {
            routeError = entriesNeedingProductSelection.selectionRequiredMessage()
            return
        }
        routeBusy = true
        routeError = null
        routeAdvertisementError = null
        viewModelScope.launch {
            try {
                val builtRoute = api.buildRoute(token, list.id, floor)
                persistRoute(builtRoute)
                refreshRouteAdvertisementsInBackground(token, builtRoute)
                refreshRouteMapInBackground(
                    currentRoute = builtRoute,
                    failureMessage = "Route built, but its Store map could not load.",
                )
                onReady()
            } catch (e: Exception) {
                if (
                    e is ApiException &&
                    e.code == "product_selection_required"
                ) {
                    // Refresh matches quietly before replacing this button's message.
                    try {
                        loadMatches(token, list.id)
                    } catch (_: Exception) {
                    }
                }
                routeError = friendlyRouteError(e)
            } finally {
                routeBusy = false
            }
        }
    }

    /**
     * Only pending, picked and skipped are accepted. The change is queued in the local store and
     * synced later, and latestPickedStopId follows the last picked stop for replanning.
     */
    fun updateStop(stop: RouteStopRecord, status: String) {
        if (session.token == null) return requireSignIn()
        val userId = session.currentUser()?.id ?: return requireSignIn()
        val currentRoute = route ?: return
        if (status !in setOf("pending", "picked", "skipped")) return

        // Record selection on the device then sync it in the background.
        routeError = null
        routeAdvertisementError = null
        viewModelScope.launch {
            try {
                localStore.enqueueRouteStopStatus(
                    userId = userId,
                    routeId = currentRoute.id,
                    stopId = stop.id,
                    status = status,
                )
                // Example: picking stop 5 gives 5; setting stop 5 back to pending gives null;
                // skipping stop 3 while 5 is latest keeps 5.
                latestPickedStopId = when {
                    status == "picked" -> stop.id
                    latestPickedStopId == stop.id -> null
                    else -> latestPickedStopId
                }
                ShopperSyncScheduler.enqueue(getApplication(), userId)
                listError = null
            } catch (e: Exception) {
                routeError = friendlyRouteError(e)
            }
        }
    }

    /**
     * Only a completed route of the active list can be repeated, and only while no repeat is
     * already pending. The repeat is queued locally with the route's floor, then a sync is
     * enqueued.
     */
    fun repeatTrip() {
        if (session.token == null) return requireSignIn()
        val userId = session.currentUser()?.id ?: return requireSignIn()
        val list = activeList ?: return
        val currentRoute = route
            ?.takeIf { it.shoppingListId == list.id && it.status == "completed" }
            ?: return
        if (repeatTripPending) return

        routeError = null
        viewModelScope.launch {
            try {
                localStore.enqueueRepeatTrip(
                    userId = userId,
                    listId = list.id,
                    routeId = currentRoute.id,
                    floor = currentRoute.floor,
                )
                ShopperSyncScheduler.enqueue(getApplication(), userId)
            } catch (e: Exception) {
                routeError = friendlyRouteError(e)
            }
        }
    }

    /**
     * One hunt start at a time. On success Hunts are refreshed for the selected Store and onReady
     * receives the new hunt; the "hunt_already_open" code gets its own message instead of the
     * generic one.
     */
    fun startHunt(
        entry: ShoppingListEntryRecord,
        onReady: (HuntRecord) -> Unit = {},
    ) {
        val token = session.token ?: return requireSignIn()
        val list = activeList ?: return
        if (startingHuntEntryId != null) return
        startingHuntEntryId = entry.id
        viewModelScope.launch {
            try {
                val hunt = api.createHunt(token, list.id, entry.id)
                listError = null
                selectedStore?.let { refreshHunts(it) }
                onReady(hunt)
            } catch (e: ApiException) {
                if (e.code == "hunt_already_open") {
                    listError = "A hunt is already open for ${entry.queryText}."
                } else {
                    handleListError(e, "Couldn't start the hunt.")
                }
            } catch (e: Exception) {
                handleListError(e, "Couldn't start the hunt.")
            } finally {
                startingHuntEntryId = null
            }
        }
    }

    /**
     * Requests a hunt by text instead of by entry. If the status call returns a hunt the shopper
     * owns or is not excluded from, that hunt is used directly. Otherwise Hunts are refreshed and
     * the returned hunt is used anyway, or, when none came back, waitForEntryHuntReady is awaited.
     * onReady is not called if no hunt results, and a login failure clears the session without a
     * list message.
     */
    fun requestHuntFor(text: String, onReady: (HuntRecord) -> Unit = {}) {
        val query = text.trim()
        val token = session.token ?: return requireSignIn()
        val list = activeList ?: return
        if (query.isEmpty() || huntRequestQuery != null || startingHuntEntryId != null) {
            return
        }

        huntRequestQuery = query
        viewModelScope.launch {
            try {
                api.requestHunt(token, list.id, query)
                val ready = api.entryHuntStatus(token, list.id, query).hunt
                val hunt = when {
                    ready != null && (ready.isOwner || !ready.excludesCurrentShopper) -> ready
                    else -> {
                        // Refresh the hunts, then wait for the new Hunt to become ready.
                        refreshCommunityHunts()
                        ready ?: api.waitForEntryHuntReady(token, list.id, query)
                    }
                }
                hunt?.let(onReady)
            } catch (error: LoginRequiredException) {
                session.clear()
            } catch (error: Exception) {
                handleListError(error, "Couldn't request the hunt.")
            } finally {
                huntRequestQuery = null
            }
        }
    }

    /**
     * Adds an entry without a duplicate check, appends it to the active list if that list is still
     * the same, and refreshes matches; a match failure becomes a list error and is not thrown, so
     * the returned entry is still usable.
     */
    suspend fun addListEntry(token: String, listId: Long, value: String): ShoppingListEntryRecord {
        val entry = api.addEntry(
            token,
            listId,
            value,
            null
        )
        activeList?.let { current ->
            if (current.id == listId) {
                val updated = current.copy(entries = current.entries + entry)
                persistList(updated)
            }
        }
        refreshMatchesAfterAdd(token, listId)
        return entry
    }

    /**
     * Finds the shopper's own open hunt for an entry in the selected Store; null without a Store
     * or a match.
     */
    suspend fun openHuntForEntry(token: String, entryId: Long): HuntRecord? {
        val store = selectedStore ?: return null
        return api.hunts(store.id, token).firstOrNull { hunt ->
            hunt.isOwner && hunt.shoppingListEntryId == entryId && hunt.status == "open"
        }
    }

    /**
     * Owners cannot claim their own hunt, and one claim runs at a time. The flip is shown at once
     * in hunts and in the detail; on any failure both are restored, and a login failure also
     * clears the session.
     */
    fun toggleClaim(hunt: HuntRecord) {
        val token = session.token ?: return requireHuntSignIn()
        if (hunt.isOwner || claimingHuntId != null) {
            return
        }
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
                api.setHuntClaimed(token, hunt.id, !hunt.claimedByMe)
            } catch (error: LoginRequiredException) {
                hunts = previousHunts
                selectedHunt = previousSelectedHunt
                session.clear()
            } catch (error: Exception) {
                hunts = previousHunts
                selectedHunt = previousSelectedHunt
            } finally {
                claimingHuntId = null
            }
        }
    }

    /**
     * Owners also get the submissions, other signed-in shoppers their own sightings for this hunt,
     * up to 100; signed-out shoppers get neither. The action message is kept when reopening the
     * same hunt, so a message set just before a reload stays visible.
     */
    fun openHunt(huntId: Long) {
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
                val submissions = if (hunt.isOwner && token != null) api.huntSubmissions(token, huntId) else emptyList()
                val sightings = if (!hunt.isOwner && token != null) api.mySightings(token, limit = 100, huntId = hunt.id) else emptyList()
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
                if (requestVersion == huntDetailRequestVersion) {
                    huntDetailLoading = false
                }
            }
        }
    }

    /** Submits a sighting to the selected Hunt, then refreshes the Hunt lists and reopens it. */
    fun submitSightingToHunt(sighting: ItemRecord) {
        val token = session.token ?: run {
            requireHuntSignIn()
            return
        }
        val hunt = selectedHunt ?: return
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

    /**
     * Only the hunt's owner can decide, one action at a time; the overload it calls runs the
     * request and resets huntActionBusy when done.
     */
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
        if (!hunt.isOwner || huntActionBusy) return

        huntActionBusy = true
        huntDetailError = null
        viewModelScope.launch {
            decideHuntSubmission(
                accept = accept,
                token = token,
                hunt = hunt,
                submission = submission,
                reason = reason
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
                // The shown hunt is replaced with the record returned by the cancel call, so its
                // new status is displayed.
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

    /**
     * Bumping the version makes any openHunt still loading drop its result.
     */
    fun clearHuntDetail() {
        huntDetailRequestVersion += 1
        selectedHunt = null
        huntSubmissions = emptyList()
        huntSightings = emptyList()
        huntDetailLoading = false
        huntDetailError = null
        huntActionBusy = false
        huntActionMessage = null
    }

    /**
     * No Store, or a Store id of 0 or below, clears the map with an explanatory error. Without
     * force, a load in progress or a map already for this Store ends the call. A 404 is reported
     * as no approved map yet; other failures use the exception's message.
     */
    fun refreshStoreMap(force: Boolean = false) {
        val store = selectedStore
        if (store == null) {
            storeMap = null
            storeMapError = "Choose a Store to see its map."
            storeMapLoading = false
            return
        }
        if (store.id <= 0) {
            storeMap = null
            storeMapError = "Choose a live Store to see its community map."
            storeMapLoading = false
            return
        }
        if (!force && storeMapLoading) return
        if (!force && storeMap?.storeId == store.id) return

        val requestVersion = ++storeMapRequestVersion
        storeMapLoading = true
        storeMapError = null
        viewModelScope.launch {
            // Results only apply if this is still the latest request and the same Store is selected.
            try {
                val map = mapsApi.latestMap(store.id)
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
                if (
                    requestVersion == storeMapRequestVersion &&
                    selectedStore?.id == store.id
                ) {
                    storeMapLoading = false
                }
            }
        }
    }

    /**
     * Loads the first page and replaces the list. A response applies only if no newer refresh
     * started and the token is unchanged; a login failure needs only the version to match, and
     * clears the session and the list.
     */
    fun refreshMySightings() {
        val token = session.token
        if (token == null) {
            mySightings = emptyList()
            sightingsHasMore = false
            sightingsError = "Sign in from Profile to see your sightings."
            sightingsLoading = false
            sightingsLoadingMore = false
            return
        }
        val requestVersion = ++sightingRequestVersion
        sightingsLoading = true
        sightingsLoadingMore = false
        sightingsError = null
        viewModelScope.launch {
            try {
                val sightings = api.mySightings(token, SIGHTINGS_PAGE_SIZE)
                if (requestVersion == sightingRequestVersion && session.token == token) {
                    mySightings = sightings
                    // Example: 50 returned means more may exist; 37 means this was the last page.
                    sightingsHasMore = sightings.size == SIGHTINGS_PAGE_SIZE
                    sightingsError = null
                }
            } catch (cause: LoginRequiredException) {
                if (requestVersion == sightingRequestVersion) {
                    session.clear()
                    mySightings = emptyList()
                    sightingsHasMore = false
                    sightingsError = cause.message
                }
            } catch (cause: Exception) {
                if (requestVersion == sightingRequestVersion && session.token == token) {
                    sightingsError = cause.message ?: "Could not load your sightings."
                }
            } finally {
                if (requestVersion == sightingRequestVersion) {
                    sightingsLoading = false
                }
            }
        }
    }

    /**
     * Ignored while a first load or another page is loading, or when no more pages are expected.
     * The offset is the number already loaded, and the version is read without bumping it, so a
     * refresh started meanwhile discards this page.
     */
    fun loadMoreSightings() {
        val token = session.token ?: return
        if (sightingsLoading || sightingsLoadingMore || !sightingsHasMore) {
            return
        }
        val requestVersion = sightingRequestVersion
        val offset = mySightings.size
        sightingsLoadingMore = true
        sightingsError = null
        viewModelScope.launch {
            loadMoreSightings(token, offset, requestVersion)
        }
    }

    fun entryForStop(stop: RouteStopRecord): ShoppingListEntryRecord? {
        return activeList?.entries.orEmpty().firstOrNull { entry -> entry.id == stop.shoppingListEntryId }
    }

    fun surveyCandidateForEntry(entry: ShoppingListEntryRecord): ProductSummary? {
        return seenSurveyCandidates[surveyLookupKey(entry)]
    }

    /**
     * Placement ids of 0 or below are treated as none.
     */
    fun placementIdFor(entry: ShoppingListEntryRecord): Long? {
        val presentation = productFramePresentation(entry, matches[entry.id], surveyCandidateForEntry(entry))
        val value = presentation.placementId ?: return null
        return value.takeIf { id -> id > 0L }
    }

    /**
     * Prefers the stop's survey label, then the matched candidate whose product is the stop's
     * product, then the candidate whose sighting is the stop's sighting; null if none match.
     */
    fun productNameForStop(stop: RouteStopRecord): String? {
        if (!stop.surveyLabel.isNullOrBlank()) return stop.surveyLabel
        // This local shadows the matches property; it is empty when the stop's entry has no
        // matches.
        val matches =
            matches[stop.shoppingListEntryId]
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

    /**
     * The version is bumped even for a Store id of 0 or below, so an earlier load for another
     * Store cannot replace the message set here. Results apply only for the newest request while
     * the same Store is still selected.
     */
    private fun refreshHunts(store: StoreSummary) {
        val requestVersion = ++huntRequestVersion
        if (store.id <= 0L) {
            hunts = emptyList()
            huntsError = "Choose a live store to see community hunts."
            huntsLoading = false
            return
        }
        huntsLoading = true
        viewModelScope.launch {
            try {
                val hunts = api.hunts(store.id, session.token)
                if (requestVersion == huntRequestVersion && selectedStore?.id == store.id) {
                    this@ShopperViewModel.hunts = hunts
                    huntsError = null
                }
            } catch (cause: Exception) {
                if (requestVersion == huntRequestVersion && selectedStore?.id == store.id) {
                    huntsError = cause.message ?: "Could not load community hunts."
                }
            } finally {
                if (requestVersion == huntRequestVersion && selectedStore?.id == store.id) {
                    huntsLoading = false
                }
            }
        }
    }

    fun refreshCommunityHunts() {
        val store = selectedStore ?: return
        refreshHunts(store)
    }

    /**
     * Fetches unread new_list_match notifications for the selected Store; a result applies only
     * for the newest call and an unchanged token, and a login failure clears the session and the
     * notifications.
     */
    private fun refreshNotifications(token: String) {
        val requestVersion = ++notificationRequestVersion
        viewModelScope.launch {
            try {
                val store = selectedStore ?: return@launch
                api.notifications(
                    token = token,
                    unread = true,
                    eventType = "new_list_match",
                    storeId = store.id,
                ).also { records ->
                    if (requestVersion == notificationRequestVersion && session.token == token) {
                        notifications = records
                    }
                }
            } catch (_: LoginRequiredException) {
                if (requestVersion == notificationRequestVersion) {
                    session.clear()
                    notifications = emptyList()
                }
            } catch (_: Exception) {
                // Other failures leave the current notifications unchanged.
            }
        }
    }

  /**
   * Takes the current matches before the request and merges them with the loaded ones against the
   * active list's entries. Failures propagate, so each caller decides how to report them.
   */
  internal suspend fun loadMatches(token: String, listId: Long) {
    val existing = matches
    val loaded = api.matches(token, listId)
    matches = mergedEntryMatches(existing, loaded, activeList?.entries ?: emptyList())
  }

  /**
   * A failure leaves the matches as they were and shows a message, since the item itself was
   * added.
   */
  internal suspend fun refreshMatchesAfterAdd(token: String, listId: Long) {
    try {
      loadMatches(token, listId)
    } catch (error: Exception) {
      listError = "Item added, but Store matches could not refresh."
    }
  }

  /**
   * For the list already active only the new copy is persisted. Otherwise the old list's matches
   * are stashed, route state is cleared, and the new list is persisted with no route, so the
   * snapshot then shows the new list without the old route.
   */
  private suspend fun publishActiveList(list: ShoppingListRecord) {
    if (activeList?.id == list.id) {
      persistList(list)
      return
    }

    stashActiveListMatches()
    matches = emptyMap()
    route = null
    routeAdvertisements = emptyList()
    routeMap = null
    routeError = null
    routeAdvertisementError = null
    persistTrip(list, null)
  }

  /**
   * Applies the bundle's matches and route. With no route the stored route is cleared. If the
   * route misses pending entries of the list, those are replanned from the last picked stop, and
   * on failure the loaded route is kept and the error reported. Each write checks currency first,
   * so a superseded request writes nothing, though a replan already started still runs to the end.
   */
  private suspend fun hydrateListDetails(
    sessionToken: String,
    bundle: ShoppingListBundleRecord,
    requestVersion: Int,
    requestKey: Pair<Long, String>,
  ) {
    val activeList = bundle.list
    val id = activeList.id
    if (isCurrentListRequest(requestVersion, requestKey)) {
        matches = mergedEntryMatches(matches, bundle.matches, activeList.entries)
    }

    val loadedRoute = bundle.route
    if (loadedRoute == null) {
        if (isCurrentListRequest(requestVersion, requestKey)) {
            persistRoute(null)
            routeError = null
            routeAdvertisements = emptyList()
            routeMap = null
        }
        return
    }

    var nextRoute: ShoppingRouteRecord = loadedRoute
    var routeRefreshError: String? = null
    // Replan only when the loaded Route is missing some pending entries of the list.
    val missingEntries = activeList.pendingEntryIdsMissingFrom(loadedRoute)
    if (isCurrentListRequest(requestVersion, requestKey) && missingEntries.isNotEmpty()) {
        routeBusy = true
        try {
            nextRoute = api.buildRoute(
                token = sessionToken,
                listId = id,
                floor = loadedRoute.floor,
                startPoint = loadedRoute.replanStartPoint(latestPickedStopId),
                entryIds = loadedRoute.incrementalReplanEntryIds(missingEntries, latestPickedStopId),
                appendRouteId = loadedRoute.id,
            )
        } catch (error: Exception) {
            // Keep the loaded Route and report the failure.
            routeRefreshError = friendlyRouteError(error)
        } finally {
            routeBusy = false
        }
    }

    if (isCurrentListRequest(requestVersion, requestKey)) {
        persistRoute(nextRoute)
        routeError = routeRefreshError
    }
    if (isCurrentListRequest(requestVersion, requestKey)) {
        // Both background loads use nextRoute, which is the replanned route whenever replanning
        // succeeded.
        refreshRouteAdvertisementsInBackground(token = sessionToken, currentRoute = nextRoute)
        refreshRouteMapInBackground(nextRoute, failureMessage = "Could not load this Route's Store map.")
    }
  }

  /**
   * The flag key is KEY_IMPORTED_PREFIX followed by the list id. An already-imported error counts
   * as success; any other error propagates and leaves the flag unset, so the import is tried again
   * on the next load.
   */
  private suspend fun importLegacyListOnce(token: String, listId: Long) {
    val key = "device_imported_for_list_$listId"
    if (prefs.getBoolean(key, false)) return
    try {
      api.importDeviceList(token, listId, deviceId)
    } catch (error: ApiException) {
      if (error.code != "device_list_already_imported") throw error
    }
    prefs.edit().putBoolean(key, true).apply()
  }

  /**
   * Uses the bundle endpoint first. On a 404 it builds the bundle from separate calls: it takes
   * the active list if still among the Store's active lists, else the first one, else a newly
   * created list, fetches it in full, swaps it into the list summaries, and loads its matches and
   * active route.
   */
  private suspend fun loadStoreBundle(token: String, storeId: Long): ShoppingListBundleRecord {
    val lists = try {
      // The return inside try leaves the function with the bundle; lists is only assigned by the
      // catch branch.
      return api.listBundle(token, storeId, activeList?.id)
    } catch (error: ApiException) {
      if (error.status != 404) throw error
      api.lists(token, storeId, "active")
    }

    // Selection order: the active list if listed, then the first active list, then a newly created
    // one.
    val selected = lists.firstOrNull { activeList?.id == it.id } ?: lists.firstOrNull() ?: api.createList(token, storeId)
    importLegacyListOnce(token, selected.id)
    val refreshed = api.list(token, selected.id)
    // Example: lists [3, 5] with refreshed list 5 gives [3, refreshed 5]; lists [3] with refreshed
    // list 8 gives [8, 3].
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

  /**
   * The bundle call may answer with a different list than the one asked for; then the asked list,
   * its matches and its route are fetched in parallel and combined with the bundle's list
   * summaries. Inside coroutineScope, a failure in any of the three cancels the others and fails
   * the whole call.
   */
  private suspend fun exactListBundle(token: String, storeId: Long, listId: Long): ShoppingListBundleRecord {
    val bundle = api.listBundle(token, storeId, listId)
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

    /**
     * Exceptions are not rethrown: any failure returns an empty list and passes a message to
     * onError, while a 404 counts as no offers and reports null. A response for a different route
     * id is discarded.
     */
    private suspend fun fetchRouteAdvertisements(
        token: String,
        currentRoute: ShoppingRouteRecord,
        onError: (String?) -> Unit
    ): List<RouteAdvertisementRecord> {
        val fallbackMessage = "Sponsored offers are temporarily unavailable."
        return try {
            val response = api.routeAdvertisements(token, currentRoute.id)
            onError(null)
            if (response.routeId != currentRoute.id) emptyList() else response.ads
        } catch (error: ApiException) {
            when (error.status) {
                404 -> onError(null)
                else -> onError(error.message ?: fallbackMessage)
            }
            emptyList()
        } catch (error: Exception) {
            onError(error.message ?: fallbackMessage)
            emptyList()
        }
    }

    /**
     * Skips when the shown route map is already the route's map, and reuses storeMap without a
     * request when it is that same map. Otherwise the previous load is cancelled and a new one is
     * started.
     */
    private fun refreshRouteMapInBackground(
        currentRoute: ShoppingRouteRecord,
        failureMessage: String
    ) {
        val cachedRouteMap = routeMap
        if (cachedRouteMap?.id == currentRoute.storeMapId) return

        val selectedMap = storeMap?.takeIf { map -> map.id == currentRoute.storeMapId }
        if (selectedMap != null) {
            routeMap = selectedMap
            return
        }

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
                    routeMap = null
                    // A failed map load also sets routeError, using failureMessage when the
                    // exception has no message.
                    routeError = error.message ?: failureMessage
                }
            }
        }
    }

    /**
     * Clears the offers at once so the old route's offers never sit next to the new route. Results
     * apply only for the newest call while the route's list is still the active one.
     */
    private fun refreshRouteAdvertisementsInBackground(
        token: String,
        currentRoute: ShoppingRouteRecord
    ) {
        routeAdvertisementJob?.cancel()
        val requestVersion = ++routeAdvertisementRequestVersion
        routeAdvertisements = emptyList()
        routeAdvertisementJob = viewModelScope.launch {
            var loadError: String? = null
            val loadedAdvertisements = fetchRouteAdvertisements(token, currentRoute) { message ->
                loadError = message
            }
            if (
                requestVersion == routeAdvertisementRequestVersion &&
                activeList?.id == currentRoute.shoppingListId
            ) {
                routeAdvertisements = loadedAdvertisements
                routeAdvertisementError = loadError
            }
        }
    }

    /**
     * Swaps an entry by id in the active list and persists the result; an id not on the list
     * changes no entry but still persists the list.
     */
    private suspend fun replaceEntry(entry: ShoppingListEntryRecord) {
        val list = activeList ?: return
        val entries = list.entries.map { item -> if (item.id == entry.id) entry else item }
        persistList(list.copy(entries = entries))
    }

    /**
     * Every local edit zeroes listLoadedAtMs so the next refreshCurrentList reloads from the
     * server. activeList itself changes when the observed snapshot reflects this write, not here.
     */
    private suspend fun persistList(list: ShoppingListRecord) {
        listLoadedAtMs = 0L
        session.currentUser()?.let { profile -> localStore.replaceList(profile.id, list) }
    }

    private suspend fun persistRoute(currentRoute: ShoppingRouteRecord?) {
        session.currentUser()?.let { profile -> localStore.replaceRoute(profile.id, currentRoute) }
    }

    private suspend fun persistTrip(list: ShoppingListRecord?, route: ShoppingRouteRecord?) {
        session.currentUser()?.let { profile -> localStore.replace(profile.id, list, route) }
    }

    /**
     * Empty matches are not cached, so an earlier non-empty cache for that list is kept.
     */
    private fun stashActiveListMatches() {
        val currentList = activeList ?: return
        if (matches.isNotEmpty()) cachedMatchesByList[currentList.id] = matches
    }

    private fun requireSignIn() {
        listError = "Sign in from Profile to sync your list."
    }

    private fun requireHuntSignIn() {
        huntsError = "Sign in from Profile to join a hunt."
    }

    /**
     * A login failure clears the session. The "shopping_list_entry_exists" code gets a fixed
     * message; everything else goes through friendlyApiErrorMessage with the caller's fallback.
     */
    private fun handleListError(error: Exception, fallback: String) {
        if (error is LoginRequiredException) session.clear()
        listError =
            if (error is ApiException && error.code == "shopping_list_entry_exists") {
                "That item is already on your list."
            } else {
                friendlyApiErrorMessage(error, fallback)
            }
    }

    /**
     * Also clears the session on a login failure before building the message; known codes get
     * fixed text, others use the API message or the default.
     */
    private fun friendlyRouteError(error: Exception): String {
        if (error is LoginRequiredException) session.clear()
        val apiError = error as? ApiException ?: return error.message ?: "Couldn't build the route."
        return when (apiError.code) {
            "map_not_found" -> "This Store does not have an approved map for that floor yet."
            "product_selection_required" -> "Select one product for every item with multiple matches."
            else -> apiError.message ?: "Couldn't build the route."
        }
    }

    /**
     * Names at most two entries, joined with ", ", and counts the rest. Example: milk, eggs, bread
     * gives "Select a product for milk, eggs and 1 more item."; milk and eggs alone give the
     * "before building your route" form; a single entry gives hidden -1 and the same second form.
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
     * The request must still be the latest and must have been made with the token that is signed
     * in now; used before writing any list data.
     */
    private fun isCurrentListRequest(version: Int, key: Pair<Long, String>): Boolean {
        return isLatestListRequest(version, key) && session.token == key.second
    }

    /**
     * Latest version, the same Store and token key still registered, and that Store still
     * selected. The token check is left to isCurrentListRequest, so finally blocks can still
     * release the loading flag after a sign-out.
     */
    private fun isLatestListRequest(version: Int, key: Pair<Long, String>): Boolean {
        return version == listRequestVersion &&
            listRequestKey == key &&
            selectedStore?.id == key.first
    }

    /**
     * Null until a Store has been saved once; missing text fields come back empty.
     */
    private fun restoreStore(): StoreSummary? {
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

    /**
     * Null snapshots are ignored, as are snapshots whose active list belongs to a Store other than
     * the selected one. The stored route is kept only if it belongs to the snapshot's list, or if
     * there is no list. A completed route drops its offers, and the sync fields come from the
     * snapshot's counts and first sync issue.
     */
    private fun applyLocalSnapshot(
        snapshot: LocalShopperSnapshot?,
    ) {
        if (snapshot == null) return
        // Ignore a snapshot whose active list belongs to a Store other than the selected one.
        val selectedStoreId = selectedStore?.id
        if (snapshot.activeList != null && selectedStoreId != null &&
            snapshot.activeList.storeId != selectedStoreId
        ) {
            return
        }
        activeList = snapshot.activeList
        route = snapshot.route?.takeIf {
            snapshot.activeList == null || it.shoppingListId == snapshot.activeList.id
        }
        if (route?.status == "completed") {
            routeAdvertisements = emptyList()
        }
        progressSyncPendingCount = snapshot.pendingSyncCount
        repeatTripPending = snapshot.repeatTripPending
        progressSyncError = snapshot.syncIssues.firstOrNull()?.message
        // No issue gives false, since null does not equal false; an issue counts as dismissible
        // only when it explicitly does not need authentication.
        progressSyncErrorDismissible = snapshot.syncIssues.firstOrNull()?.authenticationRequired == false
    }

    /**
     * Sets listShareBusy again and clears it when the request ends; onReady receives the share
     * URL.
     */
    private fun createShoppingListShare(token: String, list: ShoppingListRecord, onReady: (String) -> Unit) {
        listShareBusy = true
        viewModelScope.launch {
            try {
                val share: ShoppingListShareRecord = api.shareList(
                    token = token,
                    listId = list.id)
                onReady(share.url)
            } catch (exception: Exception) {
                handleListError(exception, "Couldn't create a share link.")
            } finally {
                listShareBusy = false
            }
        }
    }

    /**
     * Calls accept or reject, with reason defaulting to empty, applies the decided submission
     * locally through applyHuntDecision, then reopens the hunt so its detail reloads. The active
     * list is then reloaded and persisted, its matches refreshed, and the community Hunts
     * refreshed.
     */
    private fun decideHuntSubmission(
        token: String,
        hunt: HuntRecord,
        submission: HuntSubmissionRecord,
        accept: Boolean,
        reason: String? = null
    ) {
        huntActionBusy = true
        viewModelScope.launch {
            try {
                val decisionResult: HuntSubmissionRecord = if (accept) {
                    api.acceptHuntSubmission(
                        token = token,
                        huntId = hunt.id,
                        submissionId = submission.id)
                } else {
                    api.rejectHuntSubmission(
                        token = token,
                        huntId = hunt.id,
                        submissionId = submission.id,
                        reason = reason.orEmpty())
                }
                huntActionMessage =
                    if (accept) {
                        "${submission.productName} accepted. Your list now uses this product."
                    } else {
                        "${submission.productName} rejected."
                    }
                val nextState: HuntDecisionState = applyHuntDecision(
                    hunt = hunt,
                    submissions = huntSubmissions,
                    decidedSubmission = decisionResult)
                selectedHunt = nextState.hunt
                huntSubmissions = nextState.submissions
                // openHunt launches its own load, so the list reload below does not wait for it.
                openHunt(hunt.id)
                val activeList = activeList
                if (activeList != null) {
                    // Reload the active list so it picks up the decided product, then refresh its matches
                    persistList(api.list(token, activeList.id))
                    loadMatches(token, activeList.id)
                }
                refreshCommunityHunts()
            } catch (exception: Exception) {
                huntDetailError = exception.message ?: "Could not update this submission."
            } finally {
                huntActionBusy = false
            }
        }
    }

    /**
     * Queues one change per entry: an entry whose stop can move to the target status updates the
     * stop, and every other entry, including one whose stop already has that status, gets an entry
     * completion instead. One sync is enqueued after all entries are queued.
     */
    private suspend fun applyCompletionToEntries(
        entries: List<ShoppingListEntryRecord>,
        userId: Long,
        stopsByEntryId: Map<Long, RouteStopRecord>,
        completed: Boolean,
        currentRoute: ShoppingRouteRecord?,
        list: ShoppingListRecord
    ) {
            try {
                entries.forEach { entry ->
                    val status = if (completed) "picked" else "pending"
                    val stop = stopsByEntryId[entry.id]
                    // Entries on the route update their stop; skipped stops stay skipped when completing.
                    if (stop != null && stop.status != status && !(completed && stop.status == "skipped")) {
                        localStore.enqueueRouteStopStatus(userId, currentRoute!!.id, stop.id, status)
                    } else {
                        localStore.enqueueEntryCompletion(userId, list.id, entry.id, completed)
                    }
                }
                ShopperSyncScheduler.enqueue(getApplication(), userId)
                listError = null
            } catch (error: Exception) {
                handleListError(error, "Couldn't update the whole list.")
            }
        }

    /**
     * Reuses an open entry with the same text or adds one, then creates a hunt for it. If a hunt
     * is already open, the shopper's own open hunt for that entry is used, and otherwise the
     * original error surfaces. huntRequestQuery is cleared when done, whatever the outcome.
     */
    private suspend fun runHuntRequest(list: ShoppingListRecord, value: String, token: String, onReady: (HuntRecord) -> Unit) {
            try {
                val entry = list.findActiveDuplicate(value, null) ?: addListEntry(token, list.id, value)
                val hunt = try {
                    api.createHunt(token, list.id, entry.id)
                } catch (error: ApiException) {
                    // An already open hunt for this entry is reused instead of failing.
                    if (error.code != "hunt_already_open") throw error
                    openHuntForEntry(token, entry.id) ?: throw error
                }
                listError = null
                selectedStore?.let { store -> refreshHunts(store) }
                onReady(hunt)
            } catch (error: ApiException) {
                if (error.code == "hunt_already_open") {
                    listError = "A hunt is already open for $value."
                } else {
                    handleListError(error, "Couldn't start the hunt.")
                }
            } catch (error: Exception) {
                handleListError(error, "Couldn't start the hunt.")
            } finally {
                huntRequestQuery = null
            }
        }

    /**
     * Appends one page, skipping ids already loaded. Example: 50 loaded and a full page of 50 with
     * 2 ids already present gives 98 loaded, and sightingsHasMore stays true because the page was
     * full.
     */
    private suspend fun loadMoreSightings(
        sessionToken: String,
        offset: Int,
        sightingsRequestVersionAtStart: Int,
    ) {
        try {
            val nextSightings = api.mySightings(
                token = sessionToken,
                limit = SIGHTINGS_PAGE_SIZE,
                offset = offset,
            )
            if (sightingsRequestVersionAtStart != sightingRequestVersion || session.token != sessionToken) return
            val existingIds = mySightings.mapTo(mutableSetOf()) { it.id }
            mySightings = mySightings + nextSightings.filter { it.id !in existingIds }
            sightingsHasMore = nextSightings.size == SIGHTINGS_PAGE_SIZE
            sightingsError = null
        } catch (error: LoginRequiredException) {
            if (sightingsRequestVersionAtStart == sightingRequestVersion) {
                session.clear()
                mySightings = emptyList()
                sightingsHasMore = false
                sightingsError = error.message
            }
        } catch (error: Exception) {
            if (sightingsRequestVersionAtStart == sightingRequestVersion && session.token == sessionToken) {
                sightingsError = error.message ?: "Could not load more sightings."
            }
        } finally {
            if (sightingsRequestVersionAtStart == sightingRequestVersion) {
                sightingsLoadingMore = false
            }
        }
    }

    /**
     * Calls unclaim or claim from the hunt's state before the toggle; on failure restores the
     * previous lists and shows the error in huntsError.
     */
    private suspend fun runToggleClaim(
        hunt: HuntRecord,
        token: String,
        previous: List<HuntRecord>,
        previousDetail: HuntRecord?
    ) {
        try {
            if (hunt.claimedByMe) api.unclaimHunt(token, hunt.id) else api.claimHunt(token, hunt.id)
            huntsError = null
        } catch (error: Exception) {
            hunts = previous
            selectedHunt = previousDetail
            huntsError = error.message ?: "Couldn't update this hunt."
        } finally {
            claimingHuntId = null
        }
    }

    /**
     * Reports an "add_to_list" event for the offer; a failure only sets the offer error message.
     */
    private suspend fun recordAddToListEvent(
        token: String,
        currentRoute: ShoppingRouteRecord,
        advertisement: RouteAdvertisementRecord
    ) {
        try {
            api.recordRouteAdvertisementEvent(
                token = token,
                routeId = currentRoute.id,
                advertisementId = advertisement.id,
                eventType = "add_to_list"
            )
        } catch (e: Exception) {
            routeAdvertisementError = "Item added, but the sponsored-offer metric could not sync."
        }
    }

    // Names the screens use for members above.
    val selectedStoreId: Long?
        get() = selectedStore?.id

    val selectedStoreName: String?
        get() = selectedStore?.name

    val mySightingsLoading: Boolean
        get() = sightingsLoading

    val mySightingsError: String?
        get() = sightingsError

    fun loadMoreMySightings() = loadMoreSightings()

    fun loadHunts() = refreshCommunityHunts()

    /**
     * Reflects only hunt claiming, not any other busy flag.
     */
    val busy: Boolean
        get() = claimingHuntId != null

    fun toggleHuntClaim(huntId: Long) {
        hunts.firstOrNull { it.id == huntId }?.let { toggleClaim(it) }
    }

    /**
     * A fixed label that does not depend on sign-in state.
     */
    val authButtonLabel: String
        get() = "Sign in"

    /** When Hunt notifications were last turned on from the Hunts screen; null while they are off. */
    var huntNotificationActivatedAtMs by mutableStateOf<Long?>(null)
        private set

    /**
     * Reading mirrors huntNotificationsEnabled; writing goes through setHuntNotifications, so its
     * sign-in and busy checks apply.
     */
    var huntNotifications: Boolean
        get() = huntNotificationsEnabled
        // Named apart on the JVM from setHuntNotifications, which this setter calls.
        @JvmName("turnHuntNotifications")
        set(value) {
            setHuntNotifications(value)
            // Read after the call so the stamp follows the actual state: turning alerts on while
            // signed out leaves them off, giving null.
            huntNotificationActivatedAtMs = if (huntNotificationsEnabled) System.currentTimeMillis() else null
        }
}
