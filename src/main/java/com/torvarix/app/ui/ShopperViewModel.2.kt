package com.torvarix.app.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel

import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.EntryMatchesRecord
import com.torvarix.app.data.HuntRecord
import com.torvarix.app.data.HuntSubmissionRecord
import com.torvarix.app.data.ItemRecord
import com.torvarix.app.data.NotificationRecord
import com.torvarix.app.data.ProductSummary
import com.torvarix.app.data.RouteAdvertisementRecord
import com.torvarix.app.data.ShoppingListRecord
import com.torvarix.app.data.ShoppingListSharePreviewRecord
import com.torvarix.app.data.ShoppingRouteRecord
import com.torvarix.app.data.StoreMapRecord
import com.torvarix.app.data.StoreMapsApi
import com.torvarix.app.data.StoreSummary
import com.torvarix.app.data.WorkflowApi
import com.torvarix.app.data.local.ShopperLocalStore
import com.torvarix.app.fulfillment.DeviceRegistrationManager
import com.torvarix.app.util.DeviceId
import java.util.LinkedHashSet

import kotlinx.coroutines.Job

/**
 * Holds shopper screen state as Compose state with private setters, so only this class changes it.
 * As an AndroidViewModel it outlives configuration changes and can use the application context
 * without holding an Activity.
 */
class ShopperViewModel(app: Application) : AndroidViewModel(app) {
    private var routeMapRequestVersion = 0
    private var routeAdvertisementRequestVersion = 0
    private var notificationRequestVersion = 0
    private var huntRequestVersion = 0
    private var huntDetailRequestVersion = 0
    private var routeMapJob: Job? = null
    private var routeAdvertisementJob: Job? = null
    private var latestPickedStopId: Long? = null
    private var listLoadedAtMs = 0L
    private var listRequestKey: Pair<Long, String>? = null
    private var listRequestVersion = 0
    private var localStateJob: Job? = null
    private var productSearchJob: Job? = null
    private var sightingRequestVersion = 0
    private var storeMapRequestVersion = 0
    private var storeSearchJob: Job? = null

    private val api = WorkflowApi()
    private val mapsApi = StoreMapsApi()
    private val session = SessionManager(app)
    private val localStore = ShopperLocalStore(app)
    private val deviceId = DeviceId.get(app)
    /**
     * MODE_PRIVATE limits this preferences file to this app.
     */
    private val prefs: SharedPreferences = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val deviceRegistration = DeviceRegistrationManager(app)

    /**
     * Must stay below prefs, session and deviceRegistration, since Kotlin initializes these
     * properties top to bottom and these initial values read the fields above.
     */
    var selectedStore by mutableStateOf(restoreStore())
        private set
    /**
     * Shows as enabled only with a signed-in token and a saved enabled preference; with no token,
     * the stored preference is ignored.
     */
    var huntNotificationsEnabled by mutableStateOf(
        session.token != null && deviceRegistration.huntNotificationPreference().enabled,
    )
        private set
    var huntNotificationsBusy by mutableStateOf(false)
        private set
    var huntNotificationsError by mutableStateOf<String?>(null)
        private set

    var stores by mutableStateOf<List<StoreSummary>>(emptyList())
        private set
    var activeList by mutableStateOf<ShoppingListRecord?>(null)
        private set
    var shoppingLists by mutableStateOf<List<ShoppingListRecord>>(emptyList())
        private set
    var matches by mutableStateOf<Map<Long, EntryMatchesRecord>>(emptyMap())
        private set
    var route by mutableStateOf<ShoppingRouteRecord?>(null)
        private set
    var routeAdvertisements by mutableStateOf<List<RouteAdvertisementRecord>>(emptyList())
        private set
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
    var listLoading by mutableStateOf(false)
        private set
    var listError by mutableStateOf<String?>(null)
        private set
    var listNotice by mutableStateOf<String?>(null)
        private set
    var listEditBusy by mutableStateOf(false)
        private set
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
    var routeBusy by mutableStateOf(false)
        private set
    var routeError by mutableStateOf<String?>(null)
        private set
    var routeAdvertisementError by mutableStateOf<String?>(null)
        private set
    var progressSyncError by mutableStateOf<String?>(null)
        private set
    var progressSyncErrorDismissible by mutableStateOf(false)
        private set
    var progressSyncPendingCount by mutableStateOf(0)
        private set
    var repeatTripPending by mutableStateOf(false)
        private set
    var advertisementActionId by mutableStateOf<Long?>(null)
        private set
    private var mapItemAddBusy by mutableStateOf(false)
    private var storeMapLoading by mutableStateOf(false)
    private var storeMapError by mutableStateOf<String?>(null)
    private var huntsLoading by mutableStateOf(false)
    private var huntsError by mutableStateOf<String?>(null)
    private var startingHuntEntryId by mutableStateOf<Long?>(null)
    private var huntRequestQuery by mutableStateOf<String?>(null)
    private var claimingHuntId by mutableStateOf<Long?>(null)
    private var sightingsLoading by mutableStateOf(false)
    private var sightingsLoadingMore by mutableStateOf(false)
    private var sightingsError by mutableStateOf<String?>(null)
    private var sightingsHasMore by mutableStateOf(false)
    private var huntDetailLoading by mutableStateOf(false)
    private var huntDetailError by mutableStateOf<String?>(null)
    private var huntActionBusy by mutableStateOf(false)
    private var huntActionMessage by mutableStateOf<String?>(null)

    private var productSearchQuery = ""
    private var loadedSharedListToken = ""
    /**
     * Keeps entries in insertion order.
     */
    private val seenSurveyCandidates = object : LinkedHashMap<String, Long>() {}
    // Matches already fetched, keyed by shopping list id.
    private val cachedMatchesByList = object : LinkedHashMap<Long, Map<Long, EntryMatchesRecord>>() {}
    /**
     * Pair compares by value, so recording the same two ids again leaves the set unchanged.
     */
    private val recordedAdvertisementImpressions: MutableSet<Pair<Long, Long>> = LinkedHashSet()

    /**
     * Initializers and init blocks run in source order, so the placement fields declared below are
     * still unset here; nothing called from this block may touch them.
     */
    init {
        observeLocalState()
        loadStores()
        // Without a restored store, nothing store-specific is loaded at startup; only the store
        // list is fetched.
        if (selectedStore != null) {
            refresh()
        }
    }

    private var placementAnswerBusy by mutableStateOf(false)
    private var placementAnswerMessage by mutableStateOf<String?>(null)
    private var placementAnswerId by mutableStateOf(0L)

    /**
     * True only for the first load. A reload while a list is already shown leaves this false, so
     * the existing list stays visible.
     */
    val listInitialLoading: Boolean
        get() = listLoading && activeList == null

    companion object {
        private const val KEY_IMPORTED_PREFIX = "device_imported_for_list_"
        /**
         * These keys persist the selected store in the preferences file; renaming one drops the
         * saved selection for existing installs.
         */
        private const val KEY_STORE_CHAIN = "selected_store_chain"
        private const val KEY_STORE_CITY = "selected_store_city"
        private const val KEY_STORE_ID = "selected_store_id"
        private const val KEY_STORE_NAME = "selected_store_name"
        private const val KEY_STORE_REGION = "selected_store_region"
        private const val KEY_STORE_STREET = "selected_store_street"
        /**
         * 60 seconds.
         */
        private const val ListFreshnessWindowMs = 60000L
        private const val PREFS_NAME = "shopper_workflow"
        /**
         * 250 ms between the last keystroke and the product search request.
         */
        private const val PRODUCT_SEARCH_DEBOUNCE_MS = 250L
        /**
         * Number of sightings requested per page.
         */
        private const val SIGHTINGS_PAGE_SIZE = 50
    }
}
