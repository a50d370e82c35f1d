/*
 * Runs a capture screen: preflight gets a location fix, resolves it to a store and loads that
 * store's latest indoor map. A barcode scan sets the SKU and starts a best-effort product lookup,
 * and evidence capture sets the photo and may lock a price. submit checks the form, uploads the
 * sighting and then may attach it to a Hunt or close one. All state is Compose mutable state, so
 * every assignment reaches the UI, and coroutines check the sku or store id after suspending so
 * stale results are dropped. resetForNext clears location too, so each capture needs a fresh
 * preflight before submit can pass its fix check.
 */
package com.torvarix.app.ui

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.ApiException
import com.torvarix.app.data.ItemForm
import com.torvarix.app.data.ItemsApi
import com.torvarix.app.data.LoginRequiredException
import com.torvarix.app.data.LookupResult
import com.torvarix.app.data.ProductsApi
import com.torvarix.app.data.ResolveResult
import com.torvarix.app.data.StoreMapPoint
import com.torvarix.app.data.StoreMapRecord
import com.torvarix.app.data.StoreMapsApi
import com.torvarix.app.data.StoreRecord
import com.torvarix.app.data.StoresApi
import com.torvarix.app.data.WorkflowApi
import com.torvarix.app.location.LocationClient
import com.torvarix.app.location.LocationFix
import com.torvarix.app.util.formatCents
import com.torvarix.app.util.isValidGtin
import com.torvarix.app.util.parsePriceToCents
import kotlinx.coroutines.launch

/**
 * Holds the capture flow's state and performs location preflight, barcode lookup,
 * and upload. The flow is barcode-first: the scanned code is a verified GTIN that
 * doubles as the sighting SKU, and name/price stay optional.
 */
class CaptureViewModel(app: Application) : AndroidViewModel(app) {

    private val locationClient = LocationClient(app)
    private val productsApi = ProductsApi()
    private val itemsApi = ItemsApi()
    /**
     * The stored token is read at upload and retry time, and the session is cleared whenever the
     * server demands login.
     */
    private val session = SessionManager(app)
    private val storesApi = StoresApi()
    private val storeMapsApi = StoreMapsApi()
    private val workflowApi = WorkflowApi()

    /**
     * Moves Idle → AcquiringFix → ResolvingStore → Ready, NoStoreHere or ResolveFailed, or stops
     * at FixFailed; PermissionNeeded applies while fine location is denied.
     */
    internal var preflight by mutableStateOf<Preflight>(Preflight.Idle)
        private set
    /**
     * Set as soon as a fix arrives, before store resolution, so submit and submitSuggestion can
     * use it even when no store matched or resolving failed.
     */
    var fix by mutableStateOf<LocationFix?>(null)
        private set
    internal var suggestionState by mutableStateOf<SuggestionState>(SuggestionState.Idle)
        private set

    /** The store the user is at, once location has resolved. */
    val store: StoreRecord? get() = (preflight as? Preflight.Ready)?.store

    // --- Capture state -------------------------------------------------------
    var imageUri by mutableStateOf<Uri?>(null)
        private set
    /**
     * Stays None after a network error; Known carries the looked-up product name and NewProduct
     * means the server has no record.
     */
    var scanLookup by mutableStateOf<ScanLookup>(ScanLookup.None)
        private set

    /**
     * Only onBarcodeLocked (after isValidGtin passes) and resetForNext write it, so it is either
     * empty or a validated code.
     */
    var sku by mutableStateOf("")
        private set
    var name by mutableStateOf("")
    /**
     * Free text parsed by parsePriceToCents at submit; onEvidenceCaptured overwrites it with the
     * camera's locked price.
     */
    var priceText by mutableStateOf("")
    var currency by mutableStateOf("USD")
    /**
     * Written through updateFloor or by loadIndoorMap, which replaces it with the loaded map's own
     * floor.
     */
    var floor by mutableStateOf("")
        private set
    var soldOut by mutableStateOf(false)

    /**
     * Whenever the map or the selection changes, confirmation drops back to false, and submit
     * refuses to run while a map is loaded but unconfirmed.
     */
    var indoorMap by mutableStateOf<StoreMapRecord?>(null)
        private set
    var indoorMapLoading by mutableStateOf(false)
        private set
    var indoorMapError by mutableStateOf<String?>(null)
        private set
    internal var indoorMapSelection by mutableStateOf<IndoorMapSelection?>(null)
        private set
    var indoorLocationConfirmed by mutableStateOf(false)
        private set
    /**
     * The prepare functions call resetForNext before setting one of these, so setting one through
     * them clears the other.
     */
    var pendingHuntId by mutableStateOf<Long?>(null)
        private set
    var pendingSelfFoundHuntId by mutableStateOf<Long?>(null)
        private set

    var uploadState by mutableStateOf<UploadState>(UploadState.Idle)
        private set

    /** Called when the permission dialogs resolve. */
    fun onPermissionsChanged(fineGranted: Boolean, coarseGranted: Boolean) {
        // Without fine location the flow stops here, recording whether coarse was granted.
        if (!fineGranted) {
            preflight = Preflight.PermissionNeeded(coarseGranted)
            return
        }
        // Only start from Idle or PermissionNeeded: never reset an active preflight
        // or discard a resolved location.
        val refreshable = preflight is Preflight.Idle || preflight is Preflight.PermissionNeeded
        if (refreshable) beginPreflight()
    }

    /** Acquire a fix, then match it to a mapped store. */
    fun beginPreflight() {
        // Blocks a second launch only while work is in flight; Ready and every failure state
        // restart the whole preflight.
        if (preflight is Preflight.AcquiringFix || preflight is Preflight.ResolvingStore) return
        preflight = Preflight.AcquiringFix
        suggestionState = SuggestionState.Idle
        // Clearing the old fix makes submit fail its location check until the new fix arrives.
        fix = null
        viewModelScope.launch {
            val acquired = locationClient.acquireFix()
            if (acquired == null) {
                preflight = Preflight.FixFailed
                return@launch
            }
            fix = acquired
            preflight = Preflight.ResolvingStore
            try {
                when (val result = storesApi.resolve(acquired.lat, acquired.lng)) {
                    is ResolveResult.Match -> {
                        preflight = Preflight.Ready(result.store)
                        // The first map request always asks for "Ground"; it runs in this
                        // coroutine, so preflight is already Ready when the map load starts.
                        loadIndoorMap(result.store, "Ground")
                    }
                    ResolveResult.NoStoreHere -> preflight = Preflight.NoStoreHere
                }
            } catch (e: Exception) {
                // The fix stays set here, so a store suggestion can still be sent.
                preflight = Preflight.ResolveFailed(e.message ?: "Could not reach the server")
            }
        }
    }

    /**
     * The map survives only when the trimmed entry matches its floor ignoring case: with map floor
     * "Ground", " ground " keeps it, while "2" drops the map, selection and confirmation without
     * reloading.
     */
    fun updateFloor(value: String) {
        floor = value
        if (indoorMap?.floor?.equals(value.trim(), ignoreCase = true) == true) return
        indoorMap = null
        indoorMapSelection = null
        indoorLocationConfirmed = false
    }

    fun refreshIndoorMap() {
        // Needs a resolved store, ignores calls during a running load, and falls back to "Ground"
        // for a blank floor.
        val activeStore = store ?: return
        if (indoorMapLoading) return
        viewModelScope.launch { loadIndoorMap(activeStore, floor.trim().ifEmpty { "Ground" }) }
    }

    fun selectIndoorMapPoint(point: StoreMapPoint) {
        val active = indoorMap ?: return
        // Delegates to the two-argument selectIndoorMapPoint for the active map; any new selection
        // must be confirmed again.
        indoorMapSelection = selectIndoorMapPoint(active, point)
        indoorLocationConfirmed = false
    }

    fun confirmIndoorMapPoint() {
        // Confirming with nothing selected leaves confirmation false.
        indoorLocationConfirmed = indoorMapSelection != null
    }

    /**
     * Each write is guarded by the store id, so a response that arrives after the user left this
     * store (reset or a new preflight) does not overwrite current state.
     */
    private suspend fun loadIndoorMap(store: StoreRecord, preferredFloor: String) {
        indoorMapLoading = true
        indoorMapError = null
        try {
            val map = storeMapsApi.latestMap(store.id, preferredFloor)
            if (this.store?.id == store.id) {
                indoorMap = map
                floor = map.floor
                indoorMapSelection = null
                indoorLocationConfirmed = false
            }
        } catch (e: Exception) {
            if (this.store?.id == store.id) {
                indoorMap = null
                indoorMapSelection = null
                indoorLocationConfirmed = false
                // Exception details are dropped; with preferredFloor "2" the text reads "No
                // approved 2 map is available."
                indoorMapError = "No approved $preferredFloor map is available."
            }
        } finally {
            // A load for a store no longer active leaves the flag alone; resetForNext clears it on
            // its own.
            if (this.store?.id == store.id) indoorMapLoading = false
        }
    }

    /**
     * A barcode was scanned. It's a verified manufacturer code, so it becomes the
     * SKU directly. Look it up to show "already mapped" and prefill its name — but
     * never overwrite something the user already typed.
     */
    fun onBarcodeLocked(gtin: String) {
        // An invalid code is ignored and the current form stays as it was.
        if (!isValidGtin(gtin)) return

        // A new scan clears the item fields and upload result but keeps location, floor, indoor
        // map and Hunt ids.
        sku = gtin
        name = ""
        priceText = ""
        soldOut = false
        imageUri = null
        uploadState = UploadState.Idle
        scanLookup = ScanLookup.None

        viewModelScope.launch {
            val result = try {
                productsApi.lookup(gtin)
            } catch (_: Exception) {
                null
            }
            // Ignore a stale lookup if the user has since scanned something else.
            if (sku != gtin) return@launch
            when (result) {
                is LookupResult.Known -> {
                    scanLookup = ScanLookup.Known(result.product.name)
                    if (name.isBlank()) name = result.product.name
                }
                LookupResult.Unknown -> scanLookup = ScanLookup.NewProduct
                // Lookup is best-effort: never block capture on a network error.
                null -> Unit
            }
        }
    }

    /** Evidence was captured; lock the price the camera saw. */
    fun onEvidenceCaptured(uri: Uri, lockedPriceCents: Long?) {
        imageUri = uri
        // A null price leaves whatever the user typed.
        if (lockedPriceCents != null) priceText = formatCents(lockedPriceCents)
    }

    /**
     * A general report is just a full reset with no Hunt id, including location preflight.
     */
    fun prepareGeneralReport() {
        resetForNext()
    }

    /** Start a normal report attached to an active Hunt. */
    fun prepareHuntReport(huntId: Long) {
        resetForNext()
        pendingHuntId = huntId
    }

    /** Start a self-found report associated with the user's active Hunt. */
    fun prepareSelfFoundReport(huntId: Long) {
        resetForNext()
        pendingSelfFoundHuntId = huntId
    }

    // MARK: - Store suggestion

    /** Send the current fix plus the user's store suggestion. */
    fun submitSuggestion(storeName: String, note: String) {
        // Needs a fix, and a second call while one is sending is dropped.
        val current = fix ?: return
        if (suggestionState is SuggestionState.Sending) return
        suggestionState = SuggestionState.Sending
        viewModelScope.launch {
            suggestionState = try {
                storesApi.suggestStore(
                    name = storeName.trim(),
                    lat = current.lat,
                    lng = current.lng,
                    note = note.trim(),
                )
                SuggestionState.Sent
            } catch (e: Exception) {
                SuggestionState.Error(e.message ?: "Could not send the suggestion")
            }
        }
    }

    /**
     * Checks run in order (photo, fix, barcode, indoor confirmation); the first failure sets an
     * Error and returns with no network call.
     */
    fun submit() {
        val uri = imageUri ?: run {
            uploadState = UploadState.Error("No photo selected")
            return
        }
        val currentFix = fix ?: run {
            uploadState = UploadState.Error("A location fix is required before upload")
            return
        }
        val gtin = sku.trim()
        if (!isValidGtin(gtin)) {
            uploadState = UploadState.Error("No verified barcode — rescan it")
            return
        }
        if (indoorMap != null && !indoorLocationConfirmed) {
            uploadState = UploadState.Error("Confirm the indoor map location before upload")
            return
        }
        // A selection is only sent once confirmed; otherwise map id and coordinates go up as null.
        val activeIndoorSelection = indoorMapSelection?.takeIf { indoorLocationConfirmed }

        uploadState = UploadState.Uploading

        // Built before launching, so edits made during the upload do not change what is sent;
        // blank optional fields become null.
        val form = ItemForm(
            sku = gtin,
            name = name.trim().ifEmpty { null },
            priceCents = parsePriceToCents(priceText),
            currency = currency.trim().ifEmpty { null },
            lat = currentFix.lat,
            lng = currentFix.lng,
            accuracyM = currentFix.accuracyM,
            mockLocation = currentFix.isMock,
            floor = floor.trim().ifEmpty { null },
            storeMapId = if (activeIndoorSelection != null) indoorMap?.id else null,
            null,
            mapX = activeIndoorSelection?.point?.x,
            mapY = activeIndoorSelection?.point?.y,
            soldOut = soldOut,
        )

        viewModelScope.launch {
            uploadState = try {
                // The token may be null; the item is still created with it, and only the Hunt
                // steps need it.
                val token = session.getToken()
                val resolver = getApplication<Application>().contentResolver
                val item = itemsApi.createItem(resolver, uri, form, token)
                val huntId = pendingHuntId
                val selfFoundHuntId = pendingSelfFoundHuntId
                // Every branch keeps the saved item; a self-found Hunt id takes priority, and that
                // path closes the Hunt with cancelHunt instead of linking the sighting.
                when {
                    selfFoundHuntId != null && token == null -> UploadState.HuntCloseError(
                        item,
                        selfFoundHuntId,
                        "The sighting was saved, but sign in again to close the Hunt.",
                    )
                    selfFoundHuntId != null -> try {
                        // The previous branch already ruled out a null token, so requireNotNull
                        // cannot throw here.
                        workflowApi.cancelHunt(requireNotNull(token), selfFoundHuntId)
                        UploadState.Success(item, selfFoundHuntId = selfFoundHuntId)
                    } catch (e: Exception) {
                        UploadState.HuntCloseError(
                            item,
                            selfFoundHuntId,
                            e.message ?: "The sighting was saved but the Hunt could not be closed.",
                        )
                    }
                    huntId == null -> UploadState.Success(item)
                    token == null -> UploadState.HuntLinkError(
                        item,
                        huntId,
                        "The sighting was saved, but sign in again to attach it to the Hunt.",
                    )
                    else -> try {
                        workflowApi.submitHuntSighting(token, huntId, item.id)
                        UploadState.Success(item, huntId)
                    } catch (e: Exception) {
                        UploadState.HuntLinkError(
                            item,
                            huntId,
                            e.message ?: "The sighting was saved but could not be attached.",
                        )
                    }
                }
            } catch (_: LoginRequiredException) {
                // Clears the stored session so the user is asked to sign in again.
                session.clear()
                UploadState.LoginRequired
            } catch (e: ApiException) {
                // Keeps the API error code alongside the message for the UI.
                UploadState.Error(e.message ?: "Upload failed", code = e.code)
            } catch (e: Exception) {
                UploadState.Error("Upload failed: ${e.message ?: e.javaClass.simpleName}")
            }
        }
    }

    /** Retry only the Hunt-linking write after the original sighting was accepted. */
    fun retryHuntLink() {
        // Acts only from HuntLinkError and reuses the saved record's id, so the photo is never
        // uploaded twice; with no token it moves to LoginRequired.
        val failed = uploadState as? UploadState.HuntLinkError ?: return
        val token = session.getToken() ?: run {
            uploadState = UploadState.LoginRequired
            return
        }
        uploadState = UploadState.Uploading
        viewModelScope.launch {
            uploadState = try {
                workflowApi.submitHuntSighting(token, failed.huntId, failed.record.id)
                UploadState.Success(failed.record, failed.huntId)
            } catch (_: LoginRequiredException) {
                session.clear()
                UploadState.LoginRequired
            } catch (e: Exception) {
                UploadState.HuntLinkError(
                    failed.record,
                    failed.huntId,
                    e.message ?: "The sighting is saved, but Hunt attachment failed.",
                )
            }
        }
    }

    /** Retry closing the Hunt after the self-found sighting was accepted. */
    fun retryHuntClose() {
        // Same pattern as retryHuntLink, but repeats only cancelHunt for the self-found Hunt.
        val failed = uploadState as? UploadState.HuntCloseError ?: return
        val token = session.getToken() ?: run {
            uploadState = UploadState.LoginRequired
            return
        }
        uploadState = UploadState.Uploading
        viewModelScope.launch {
            uploadState = try {
                workflowApi.cancelHunt(token, failed.huntId)
                UploadState.Success(failed.record, selfFoundHuntId = failed.huntId)
            } catch (_: LoginRequiredException) {
                session.clear()
                UploadState.LoginRequired
            } catch (e: Exception) {
                UploadState.HuntCloseError(
                    failed.record,
                    failed.huntId,
                    e.message ?: "The sighting is saved, but the Hunt could not be closed.",
                )
            }
        }
    }

    /**
     * Clears only the upload result; the form and location stay.
     */
    fun clearUploadState() {
        uploadState = UploadState.Idle
    }

    /** Reset for the next submission. */
    fun resetForNext() {
        // Clears form, location, indoor map and Hunt ids together, so nothing from the last
        // capture leaks into the next.
        imageUri = null
        scanLookup = ScanLookup.None
        sku = ""
        name = ""
        priceText = ""
        soldOut = false
        uploadState = UploadState.Idle
        suggestionState = SuggestionState.Idle
        // The preflight result is stale now; the next capture starts a fresh fix.
        fix = null
        // Back to Idle, so a later onPermissionsChanged with fine location granted starts a new
        // preflight.
        preflight = Preflight.Idle
        indoorMap = null
        indoorMapLoading = false
        indoorMapError = null
        indoorMapSelection = null
        indoorLocationConfirmed = false
        pendingHuntId = null
        pendingSelfFoundHuntId = null
    }
}
