package com.torvarix.app.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.StoreMapEdge
import com.torvarix.app.data.StoreMapNode
import com.torvarix.app.data.StoreMapPoint
import com.torvarix.app.data.StoreMapRecord
import com.torvarix.app.data.StoreMapsApi
import com.torvarix.app.data.StoreSummary
import com.torvarix.app.location.LocationClient
import com.torvarix.app.mapping.ArCaptureProfile
import com.torvarix.app.mapping.ArCoreSurveyEngine
import com.torvarix.app.mapping.ArSurveyStatus
import com.torvarix.app.mapping.CaptureAlert
import com.torvarix.app.mapping.CaptureAlertMonitor
import com.torvarix.app.mapping.FirebaseMappingCrashReporter
import com.torvarix.app.mapping.LiveMapPreview
import com.torvarix.app.mapping.LivePreviewSchedule
import com.torvarix.app.mapping.MappingTelemetry
import com.torvarix.app.mapping.MappingTracker
import com.torvarix.app.mapping.OnDeviceMapReconstructor
import com.torvarix.app.mapping.TrackingSnapshot
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class MappingViewModel(app: Application) : AndroidViewModel(app) {
    private var storeSearchJob: Job? = null
    private var storeSearchVersion = 0
    private val api = StoreMapsApi()
    private val session = SessionManager(app)
    private val tracker = MappingTracker(app, ::updateTracking)
    private val telemetry = MappingTelemetry(app.filesDir, crashReporter = FirebaseMappingCrashReporter(app))
    private val onDeviceMapReconstructor = OnDeviceMapReconstructor()
    private val livePreviewSchedule = LivePreviewSchedule()
    private val livePreviewReconstructionMutex = Mutex()
    private var livePreviewJob: Job? = null
    private var livePreviewGeneration = 0L
    private var interruptedBySystem = false
    /**
     * Null means no interruption is in progress; otherwise it holds the time the interruption
     * began.
     */
    private var captureInterruptedAtMs: Long? = null
    private var trackingInterruptedAtMs: Long? = null
    private var surveyStartedAtMs = 0L
    private var trackingInterruptionReasonCode = ""
    private var entranceEventQueued = false
    var stores by mutableStateOf<List<StoreSummary>>(emptyList())
        private set
    var storesLoading by mutableStateOf(false)
        private set
    var storesError by mutableStateOf<String?>(null)
        private set
    var selectedStoreId by mutableStateOf<Long?>(null)
        private set
    var floor by mutableStateOf("Ground")
    var strideText by mutableStateOf("0.75")
    var mode by mutableStateOf(MappingMode.PDR)
        private set
    var arCaptureProfile by mutableStateOf(ArCaptureProfile.LEGACY_ARCORE_DATASET)
        private set
    var isMapper by mutableStateOf(false)
        private set
    var phase by mutableStateOf(MappingPhase.SETUP)
        private set
    var position by mutableStateOf(TrackingSnapshot())
        private set
    var nodes by mutableStateOf<List<StoreMapNode>>(emptyList())
        private set

    var edges by mutableStateOf<List<StoreMapEdge>>(emptyList())
        private set
    var floorOutline by mutableStateOf<List<StoreMapPoint>>(emptyList())
        private set
    var walkableAreas by mutableStateOf<List<List<StoreMapPoint>>>(emptyList())
        private set
    var obstacleOutlines by mutableStateOf<List<List<StoreMapPoint>>>(emptyList())
        private set
    var uncertainOutlines by mutableStateOf<List<List<StoreMapPoint>>>(emptyList())
        private set
    // Live map preview shown while mapping
    var liveMapPreview by mutableStateOf<LiveMapPreview?>(null)
        private set
    var mapPreviewStatus by mutableStateOf("Waiting for depth evidence")
        private set
    var liveSyncStatus by mutableStateOf("Waiting to start")
        private set

    var pointLabel by mutableStateOf("")

    var itemLabel by mutableStateOf("")

    var referenceTagLabel by mutableStateOf("")

    var message by mutableStateOf<String?>(null)
        private set
    var savedMap by mutableStateOf<StoreMapRecord?>(null)
        private set
    var arStatus by mutableStateOf(ArSurveyStatus())
        private set
    var captureAlert by mutableStateOf<CaptureAlert?>(null)
        private set
    var gpsStatus by mutableStateOf("Not requested")
        private set
    var surveyBundlePath by mutableStateOf<String?>(null)
        private set
    var exportedSurveyName by mutableStateOf<String?>(null)
        private set
    var surveyExporting by mutableStateOf(false)
    var evidenceUploadFailed by mutableStateOf(false)
        private set
    var stillsStatus by mutableStateOf("")
        private set
    private var hasTracked = false
    private var gpsAttempted = false
    private var lastDraftUploadAtMs = 0L
    private var draftSyncAttempt = 0
    private var draftSyncFailureCount = 0
    private var finalizeAttempt = 0
    private var livePreviewAttempt = 0
    private var appliedPreviewDepthFrames = 0
    private val arEngine = ArCoreSurveyEngine(
        context = app,
        onTracking = ::updateArTracking,
        onStatus = ::updateArStatus,
        onError = { reason -> reason?.let { message = it } },
    )
    private val captureAlertMonitor = CaptureAlertMonitor()
    private val locationClient = LocationClient(app)
    /**
     * Starts equal to the default strideText of "0.75" so both agree before the user edits the
     * stride.
     */
    private var strideMeters = 0.75
    /**
     * The starting node is "n0", so numbering for later nodes begins at 1.
     */
    private var lastNodeId = "n0"
    private var nextNodeNumber = 1
    private var telemetrySurveyStartedFor = ""
    private val draftUploadMutex = Mutex()

    /**
     * The store list is requested as soon as the view model exists, before any screen asks for it.
     */
    init {
        loadStores()
    }

    /**
     * Mappers default to AR capture during setup; everyone else falls back to PDR.
     */
    fun configureMapper(isMapper: Boolean) {
        // Losing mapper access drops ARCORE in any phase, while gaining it switches to ARCORE only
        // during SETUP, so a survey already underway keeps its mode.
        this.isMapper = isMapper
        if (!isMapper && mode == MappingMode.ARCORE) mode = MappingMode.PDR
        if (isMapper && phase == MappingPhase.SETUP) mode = MappingMode.ARCORE
    }

    /**
     * Switches between PDR and ARCORE during setup; ARCORE needs mapper access.
     */
    fun selectMode(mode: MappingMode) {
        // Requests outside SETUP, or for ARCORE without mapper access, are ignored without a
        // message.
        if (phase == MappingPhase.SETUP && (mode != MappingMode.ARCORE || isMapper)) {
            this.mode = mode
            message = null
        }
    }

    fun selectArCaptureProfile(profile: ArCaptureProfile) {
        // Ignored once a survey has started or for non-mappers.
        if (phase != MappingPhase.SETUP || !isMapper) return
        // A capture profile only applies to AR capture, so choosing one also selects ARCORE.
        mode = MappingMode.ARCORE
        arCaptureProfile = profile
        message = null
    }

    /**
     * An empty query lists stores without the debounce, so the first list is not held back.
     */
    fun loadStores() = requestStores(query = "", debounced = false)

    /**
     * Search goes through the debounced path, so rapid typing keeps cancelling the pending request
     * and only the latest query is kept.
     */
    fun searchStores(query: String) = requestStores(query = query, debounced = true)

    /**
     * Each call cancels the running search and bumps storeSearchVersion, so only the newest
     * request's number still matches the field; loading and error are reset before launching so
     * the UI reflects the new request immediately.
     */
    private fun requestStores(query: String, debounced: Boolean) {
        storeSearchJob?.cancel()
        val version = ++storeSearchVersion
        storesLoading = true
        storesError = null
        storeSearchJob = viewModelScope.launch {
            storeSearchRequest(debounced, query, version)
        }
    }

    fun selectStore(id: Long) {
        selectedStoreId = id
    }

    companion object {
        private const val SNAP_DISTANCE_METERS = 1.5
        private const val STORE_SEARCH_DEBOUNCE_MS = 250L
        private const val DRAFT_UPLOAD_INTERVAL_MS = 10_000L
        private const val AUTO_ROUTE_SAMPLE_METERS = 1.5
    }
}
