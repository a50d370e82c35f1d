/*
 * Runs a store-mapping survey screen: it holds Compose state for the chosen store, a walk graph of
 * nodes and edges, and the AR live preview, and it moves `phase` from SETUP through PREPARED and
 * TRACKING to REVIEW, UPLOADING and SAVED. In PDR mode the step tracker supplies positions and the
 * user marks points by hand. In ARCORE mode, snapshots and statuses from the AR engine place route
 * nodes automatically, schedule on-device reconstructions and push throttled progressive drafts to
 * the backend. Finishing an AR survey packages evidence and finalizes the draft, and failures lead
 * to a retry, a sign-in or a submit without evidence. `prepareMapping` must succeed before
 * `startSensors`, and telemetry events keyed by store and survey id are recorded at each step.
 */
package com.torvarix.app.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.opengl.GLSurfaceView
import android.os.Build
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.ApiException
import com.torvarix.app.data.CreateStoreMapRequest
import com.torvarix.app.data.MappingEventMetrics
import com.torvarix.app.data.StoreMapEdge
import com.torvarix.app.data.StoreMapGeometry
import com.torvarix.app.data.StoreMapNode
import com.torvarix.app.data.StoreMapPoint
import com.torvarix.app.data.StoreMapRecord
import com.torvarix.app.data.StoreMapsApi
import com.torvarix.app.data.StoreSummary
import com.torvarix.app.data.UpsertStoreMapDraftRequest
import com.torvarix.app.location.LocationClient
import com.torvarix.app.mapping.ArCaptureProfile
import com.torvarix.app.mapping.ArCoreSurveyEngine
import com.torvarix.app.mapping.ArSurveyStartResult
import com.torvarix.app.mapping.ArSurveyStatus
import com.torvarix.app.mapping.CaptureAlert
import com.torvarix.app.mapping.CaptureAlertMonitor
import com.torvarix.app.mapping.FirebaseMappingCrashReporter
import com.torvarix.app.mapping.LiveMapPreview
import com.torvarix.app.mapping.LivePreviewSchedule
import com.torvarix.app.mapping.MappingTelemetry
import com.torvarix.app.mapping.MappingTracker
import com.torvarix.app.mapping.OnDeviceMapReconstructor
import com.torvarix.app.mapping.SurveyMetadata
import com.torvarix.app.mapping.TrackingSnapshot
import com.torvarix.app.mapping.livePreviewDiscardCode
import com.torvarix.app.mapping.trackingInterruptionCode
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.hypot
import kotlin.math.round
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Maps the HTTP status of a failed evidence finalize to the follow-up that finalizeARCoreDraft
 * shows. 401 and 403 ask the user to sign in again, and 409 reports that the draft is already
 * finalized. Every other status, for example 413 or 500, offers the submit-without-evidence
 * fallback.
 */
fun evidenceFailureAction(error: ApiException): EvidenceFailureAction {
    return when (error.status) {
        401, 403 -> EvidenceFailureAction.SIGN_IN
        409 -> EvidenceFailureAction.CONFLICT
        else -> EvidenceFailureAction.OFFER_FALLBACK
    }
}

/**
 * Owns one survey at a time. UI calls and coroutines launched in viewModelScope, which runs on the
 * main dispatcher, both mutate its state, while file and reconstruction work is moved into
 * withContext blocks.
 */
class MappingViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Starting a new store request cancels the previous job and increments the version, and the
     * version is handed to the launched request.
     */
    private var storeSearchJob: Job? = null
    internal var storeSearchVersion = 0
    internal val api = StoreMapsApi()
    private val session = SessionManager(app)
    /**
     * Step tracker for PDR mode; its snapshots go to onTrackingSnapshot, the same callback the AR
     * engine uses.
     */
    private val tracker = MappingTracker(app, ::onTrackingSnapshot)
    /**
     * Telemetry is queued under the app's files directory; crash context is cleared in reset.
     */
    private val telemetry = MappingTelemetry(app.filesDir, crashReporter = FirebaseMappingCrashReporter(app))
    private val onDeviceMapReconstructor = OnDeviceMapReconstructor()
    /**
     * Decides when a new live-preview reconstruction may start, based on pose count, depth frame
     * count and whether a job is already running.
     */
    private val livePreviewSchedule = LivePreviewSchedule()
    /**
     * Serializes on-device reconstructions, so results from an older job and a newer job never run
     * reconstruct at the same time.
     */
    private val livePreviewReconstructionMutex = Mutex()
    /**
     * Holds the running preview job. It is cleared only by the job of the current generation or by
     * cancelLivePreviewWork.
     */
    private var livePreviewJob: Job? = null
    /**
     * Only ever incremented, by cancelLivePreviewWork. It is never reset, so an old request can
     * never match again.
     */
    private var livePreviewGeneration = 0L
    /**
     * True from handleSystemInterruption until an AR or PDR start succeeds. It lets startSensors
     * resume while phase is still TRACKING, and it stays true after a failed AR resume so the next
     * attempt is still treated as a resume.
     */
    private var interruptedBySystem = false
    /**
     * elapsedRealtime at which the system interruption began. It is kept after a failed resume, so
     * a later successful resume reports the full gap.
     */
    private var captureInterruptedAtMs: Long? = null
    /**
     * Non-null while an AR tracking loss is open; recordTrackingRecovered closes it and reports
     * the duration.
     */
    private var trackingInterruptedAtMs: Long? = null
    /**
     * Set when a new survey id first appears in an AR status. A value of 0 means the survey has
     * not started, and finishMapping then reports a duration of 0.
     */
    private var surveyStartedAtMs = 0L
    private var trackingInterruptionReasonCode = ""
    /**
     * Makes sure the entrance marker is sent to the AR event stream only once per prepared survey,
     * even across resumes.
     */
    private var entranceEventQueued = false
    /**
     * UI-facing Compose state. Writes go through this view model's methods because the setters are
     * internal or private.
     */
    var stores by mutableStateOf<List<StoreSummary>>(emptyList())
        internal set
    var storesLoading by mutableStateOf(false)
        internal set
    var storesError by mutableStateOf<String?>(null)
        internal set
    var selectedStoreId by mutableStateOf<Long?>(null)
        internal set
    /**
     * Edited freely by the UI. It is trimmed wherever it is used and checked against
     * MaximumFloorLabelLength in prepareMapping.
     */
    var floor by mutableStateOf("Ground")
    /**
     * Raw stride input, parsed only in prepareMapping; text that cannot be parsed becomes 0.75 m.
     */
    var strideText by mutableStateOf("0.75")
    /**
     * Changes only during SETUP through configureMapper, selectMode and selectArCaptureProfile,
     * except that configureMapper drops a non-mapper from ARCORE in any phase.
     */
    var mode by mutableStateOf(MappingMode.PDR)
        private set
    var arCaptureProfile by mutableStateOf(ArCaptureProfile.LEGACY_ARCORE_DATASET)
        private set
    var isMapper by mutableStateOf(false)
        private set
    var phase by mutableStateOf(MappingPhase.SETUP)
        private set
    /**
     * Latest tracker or AR pose. markPoint and the automatic route sampler measure distances from
     * it.
     */
    var position by mutableStateOf(TrackingSnapshot())
        private set
    /**
     * Walk graph. After prepareMapping its first node is always n0, the entrance at the origin.
     */
    var nodes by mutableStateOf<List<StoreMapNode>>(emptyList())
        private set

    /**
     * Undirected edges. addEdge keeps out self-loops and duplicates in either direction.
     */
    var edges by mutableStateOf<List<StoreMapEdge>>(emptyList())
        private set
    /**
     * Floor, walkable, obstacle and uncertain outlines are copied from the last applied live
     * preview and cleared when a survey is prepared or reset.
     */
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

    /**
     * Optional label for the next markPoint. It is trimmed, cut to 80 characters and cleared after
     * each mark.
     */
    var pointLabel by mutableStateOf("")

    var itemLabel by mutableStateOf("")

    var referenceTagLabel by mutableStateOf("")

    var message by mutableStateOf<String?>(null)
        private set
    var savedMap by mutableStateOf<StoreMapRecord?>(null)
        private set
    /**
     * Latest AR status. Its surveyId keys telemetry, draft uploads and the stale-preview check.
     */
    var arStatus by mutableStateOf(ArSurveyStatus())
        private set
    var captureAlert by mutableStateOf<CaptureAlert?>(null)
        private set
    var gpsStatus by mutableStateOf("Not requested")
        private set
    /**
     * Path of the file returned by arEngine.finish, or null when finish returned none.
     */
    var surveyBundlePath by mutableStateOf<String?>(null)
        private set
    var exportedSurveyName by mutableStateOf<String?>(null)
        private set
    /**
     * Guards createSurveyShareIntent against overlapping exports; it is set back to false when the
     * export finishes.
     */
    var surveyExporting by mutableStateOf(false)
    /**
     * Set after an evidence failure that offers the fallback; submitWithoutEvidence runs only
     * while it is true.
     */
    var evidenceUploadFailed by mutableStateOf(false)
        private set
    /**
     * Also serves as a busy flag: a value starting with "Preparing" or "Uploading" blocks a second
     * stills export.
     */
    var stillsStatus by mutableStateOf("")
        internal set
    /**
     * A tracking loss is reported only after the first TRACKING status, so states seen during
     * startup do not count as interruptions.
     */
    private var hasTracked = false
    private var gpsAttempted = false
    /**
     * Wall-clock time (currentTimeMillis) of the last progressive draft attempt, used for
     * throttling.
     */
    private var lastDraftUploadAtMs = 0L
    /**
     * Attempt counters become the attempt field of telemetry events, so each upload, finalize or
     * preview cycle can be traced.
     */
    private var draftSyncAttempt = 0
    private var draftSyncFailureCount = 0
    private var finalizeAttempt = 0
    private var livePreviewAttempt = 0
    /**
     * Depth frame count of the last applied preview. livePreviewDiscardCode compares new results
     * against it.
     */
    private var appliedPreviewDepthFrames = 0
    internal val arEngine = ArCoreSurveyEngine(
        context = app,
        onSnapshot = ::onTrackingSnapshot,
        onStatus = ::onArStatus,
        onError = ::onArError,
    )
    private val captureAlertMonitor = CaptureAlertMonitor()
    private val locationClient = LocationClient(app)
    /**
     * Validated stride handed to tracker.begin; it is only set in prepareMapping.
     */
    private var strideMeters = 0.75
    /**
     * Node the next edge starts from. It moves to every node placed automatically, marked by hand
     * or snapped to.
     */
    private var lastNodeId = "n0"
    /**
     * Produces ids n1, n2 and so on. prepareMapping resets it to 1, so ids are unique within a
     * survey.
     */
    private var nextNodeNumber = 1
    /**
     * Survey id for which survey_started has already been recorded.
     */
    private var telemetrySurveyStartedFor = ""
    /**
     * Serializes updateDraft and finalizeDraftWithEvidence, so a progressive draft and the final
     * upload never overlap on the network.
     */
    private val draftUploadMutex = Mutex()

    /**
     * Fetches the unfiltered store list as soon as the view model is created.
     */
    init {
        loadStores()
    }

    /**
     * Mappers default to AR capture during setup; everyone else falls back to PDR.
     */
    fun configureMapper(isMapper: Boolean) {
        this.isMapper = isMapper
        // Non-mappers are moved off ARCORE in any phase, but mappers are switched to ARCORE only
        // in SETUP, so a survey that is already running keeps its mode.
        if (!isMapper && mode == MappingMode.ARCORE) mode = MappingMode.PDR
        if (isMapper && phase == MappingPhase.SETUP) mode = MappingMode.ARCORE
    }

    /**
     * Switches between PDR and ARCORE during setup; ARCORE needs mapper access.
     */
    fun selectMode(mode: MappingMode) {
        if (phase == MappingPhase.SETUP && (mode != MappingMode.ARCORE || isMapper)) {
            this.mode = mode
            message = null
        }
    }

    /**
     * Choosing a profile also forces ARCORE mode. The call is ignored outside SETUP and for
     * non-mappers.
     */
    fun selectArCaptureProfile(profile: ArCaptureProfile) {
        if (phase != MappingPhase.SETUP || !isMapper) return
        mode = MappingMode.ARCORE
        arCaptureProfile = profile
        message = null
    }

    /**
     * An empty query without debounce lists all stores; searchStores debounces typed queries.
     */
    fun loadStores() = requestStores(query = "", debounced = false)

    fun searchStores(query: String) = requestStores(query = query, debounced = true)

    /**
     * Cancels any search still running before launching a new one, so only the newest job can
     * still be running; the version lets the launched request identify itself.
     */
    private fun requestStores(query: String, debounced: Boolean) {
        storeSearchJob?.cancel()
        val version = ++storeSearchVersion
        storesLoading = true
        storesError = null
        storeSearchJob = viewModelScope.launch {
            requestStores(debounced, query, version)
        }
    }

    /**
     * Any id is accepted here. If the id is not found in stores, startSensors uses an empty store
     * name.
     */
    fun selectStore(id: Long) {
        selectedStoreId = id
    }


    /**
     * Checks the inputs in order and stops at the first failure with a message and false. On
     * success it clears every per-survey value and moves to PREPARED. Example: strideText "abc"
     * becomes 0.75 and passes, while "1.5" in PDR mode fails the 0.3–1.2 m range. In ARCORE mode
     * the stride range is not checked.
     */
    fun prepareMapping(): Boolean {
        if (selectedStoreId == null) {
            message = "Select a store."
            return false
        }

        val stride = strideText.toDoubleOrNull() ?: 0.75
        if (mode == MappingMode.PDR && stride !in PdrMinimumStrideMeters..PdrMaximumStrideMeters) {
            message = "Stride must be between %.2f and %.2f meters.".format(
                Locale.US,
                PdrMinimumStrideMeters,
                PdrMaximumStrideMeters
            )
            return false
        }
        // The length is measured after trimming, so surrounding spaces do not count toward the
        // 40-character limit.
        if (floor.trim().length > MaximumFloorLabelLength) {
            message = "Floor must be $MaximumFloorLabelLength characters or fewer."
            return false
        }
        if (mode == MappingMode.ARCORE && !isMapper) {
            message = "ARCore survey capture is available only to an active mapper account."
            return false
        }

        strideMeters = stride
        // Every survey starts with the entrance node n0 at the origin, and lastNodeId points at it
        // so the first mark links back to the entrance.
        nodes = listOf(StoreMapNode("n0", 0.0, 0.0, "entrance", "Entrance"))
        edges = emptyList()
        floorOutline = emptyList()
        walkableAreas = emptyList()
        obstacleOutlines = emptyList()
        uncertainOutlines = emptyList()
        liveMapPreview = null
        mapPreviewStatus = "Waiting for depth evidence"
        // Bumps the preview generation, so a reconstruction still in flight from an earlier survey
        // is discarded when it returns.
        cancelLivePreviewWork(resetSchedule = true)
        position = TrackingSnapshot(0.0, 0.0, 0.0, 0)
        lastNodeId = "n0"
        nextNodeNumber = 1
        pointLabel = ""
        itemLabel = ""
        referenceTagLabel = ""
        message = null
        savedMap = null
        evidenceUploadFailed = false
        arStatus = ArSurveyStatus()
        gpsStatus = if (mode == MappingMode.ARCORE) "Waiting for survey start" else "Not used"
        gpsAttempted = false
        entranceEventQueued = false
        lastDraftUploadAtMs = 0L
        draftSyncFailureCount = 0
        surveyStartedAtMs = 0L
        telemetrySurveyStartedFor = ""
        hasTracked = false
        captureAlertMonitor.reset()
        captureAlert = null
        trackingInterruptedAtMs = null
        trackingInterruptionReasonCode = ""
        captureInterruptedAtMs = null
        livePreviewAttempt = 0
        draftSyncAttempt = 0
        finalizeAttempt = 0
        liveSyncStatus = if (mode == MappingMode.ARCORE) {
            "Walk normally; the first floor and obstacle preview will appear after a few depth frames."
        } else {
            "Not used"
        }
        surveyBundlePath = null
        exportedSurveyName = null
        // The PDR tracker starts counting here, while the AR engine starts only in startSensors,
        // which needs an Activity.
        if (mode == MappingMode.PDR) tracker.begin(strideMeters)
        phase = MappingPhase.PREPARED
        if (mode == MappingMode.ARCORE) {
            // Telemetry is refreshed only when a session token exists; without one the step is
            // skipped quietly.
            session.token?.let { token ->
                viewModelScope.launch { telemetry.refresh(token) }
            }
        }
        return true
    }

    fun createArSurfaceView(context: Context): GLSurfaceView = arEngine.createSurfaceView(context)

    /**
     * Starts or resumes capture from PREPARED, PAUSED or ERROR, or after a system interruption
     * while phase is still TRACKING. Any other state is ignored.
     */
    fun startSensors(activity: Activity? = null) {
        // Whether this start resumes a capture paused by the system.
        val resumedCapture = interruptedBySystem
        if (!resumedCapture && phase !in setOf(
                MappingPhase.PREPARED,
                MappingPhase.PAUSED,
                MappingPhase.ERROR
            )
        ) {
            return
        }
        // ARCore needs an Activity. Without one the survey goes to ERROR, and a later call can
        // retry from there.
        if (mode == MappingMode.ARCORE) {
            val arActivity = activity
            if (arActivity == null) {
                phase = MappingPhase.ERROR
                message = "An Activity is required to start ARCore."
                return
            }
            val store = stores.firstOrNull { it.id == selectedStoreId }
            // Returns without changing anything when no store is selected.
            val storeId = selectedStoreId ?: return
            when (val result = arEngine.start(
                activity = arActivity,
                metadata = SurveyMetadata(storeId = storeId, floor = floor.trim(), storeName = store?.name.orEmpty()),
                requestedProfile = arCaptureProfile
            )) {
                ArSurveyStartResult.Started -> {
                    interruptedBySystem = false
                    phase = MappingPhase.TRACKING
                    message = null
                    liveSyncStatus = "Building the first coarse floor map…"
                    // Reports how long the capture was paused, measured from
                    // captureInterruptedAtMs, and clears the stamp so it is used once.
                    if (resumedCapture) {
                        val interruptedAt = captureInterruptedAtMs
                        captureInterruptedAtMs = null
                        recordMappingEvent(
                            eventType = "survey_capture_resumed",
                            telemetryClass = "lifecycle",
                            errorCode = "app_backgrounded",
                            metrics = currentMetrics(
                                interruptedMs = interruptedAt?.let(::elapsedMsSince) ?: 0L
                            )
                        )
                    }
                    if (!entranceEventQueued) {
                        // Records the entrance node once per survey.
                        arEngine.markEvent(kind = "map_node:entrance", label = "Entrance", nodeId = "n0")
                        entranceEventQueued = true
                    }
                    // GPS is requested once per prepared survey; later resumes do nothing here.
                    acquireGpsOnce()
                }

                // Returning to PREPARED lets startSensors run again once the install has finished.
                ArSurveyStartResult.InstallRequested -> {
                    phase = MappingPhase.PREPARED
                    message = "Finish installing Google Play Services for AR, then return here."
                }

                is ArSurveyStartResult.Failed -> {
                    // The interruption stamp and interruptedBySystem stay set, so a retry from
                    // ERROR is still recorded as a resume.
                    if (resumedCapture) {
                        val interruptedAt = captureInterruptedAtMs
                        recordMappingEvent(
                            eventType = "survey_capture_resume_failed",
                            telemetryClass = "errors",
                            errorCode = "arcore_resume_failed",
                            metrics = currentMetrics(
                                interruptedMs = interruptedAt?.let(::elapsedMsSince) ?: 0L
                            )
                        )
                    }
                    phase = MappingPhase.ERROR
                    message = result.message
                }
            }
        } else {
            // tracker.resume returns a problem message, or null when step counting restarted.
            tracker.resume()?.let { problem ->
                phase = MappingPhase.ERROR
                message = problem
                return
            }
            interruptedBySystem = false
            phase = MappingPhase.TRACKING
            message = null
        }
    }

    /**
     * Acts only once per interruption and only while TRACKING. The phase stays TRACKING, so
     * preventSurveyExit still warns and startSensors treats the next start as a resume. The event
     * is recorded before pausing so its metrics reflect the state before the pause.
     */
    fun handleSystemInterruption() {
        if (phase != MappingPhase.TRACKING || interruptedBySystem) return
        captureInterruptedAtMs = SystemClock.elapsedRealtime()
        if (mode == MappingMode.ARCORE) {
            recordMappingEvent(
                eventType = "survey_capture_interrupted",
                telemetryClass = "errors",
                errorCode = "app_backgrounded",
                metrics = currentMetrics()
            )
        }
        if (mode == MappingMode.ARCORE) arEngine.pause() else tracker.pause()
        // Preview work is cancelled and the schedule reset, so the first refresh after resuming is
        // scheduled from scratch.
        if (mode == MappingMode.ARCORE) cancelLivePreviewWork(resetSchedule = true)
        interruptedBySystem = true
        message = "Survey still active. Return to the app to resume recording automatically."
    }

    fun preventSurveyExit() {
        if (phase != MappingPhase.TRACKING) return
        message = "The survey is still running. Tap Finish survey before leaving this screen."
    }

    /**
     * Pauses whichever source the mode uses, whatever the phase, and moves to ERROR, from which
     * startSensors can try again.
     */
    fun permissionDenied(cameraRequired: Boolean = false) {
        if (mode == MappingMode.ARCORE) arEngine.pause() else tracker.pause()
        if (mode == MappingMode.ARCORE) cancelLivePreviewWork(resetSchedule = true)
        phase = MappingPhase.ERROR
        message = if (cameraRequired) {
            "Camera permission is required for an ARCore survey. Precise location is requested for the survey origin."
        } else {
            "Physical activity permission is required to count steps. GPS is not used."
        }
    }

    /**
     * Refuses a mark within 0.5 m of the last node. Otherwise it snaps to the nearest other node
     * within 1.5 m, or else adds a new node. Example: with the last node at (0,0) and the position
     * at (0.3,0.2), the distance is 0.36 m and the mark is refused. At (2,0), a node at (2.4,0.9)
     * is 0.98 m away, so the mark snaps to it and no node is added.
     */
    fun markPoint(kind: String) {
        if (phase != MappingPhase.TRACKING) return
        val previous = nodes.firstOrNull { it.id == lastNodeId } ?: return
        val moved = hypot(position.x - previous.x, position.y - previous.y)
        if (moved < MinimumSegmentMeters) {
            message = "Walk at least half a meter before marking another point."
            return
        }

        // The last node is excluded so the mark cannot snap back onto its own starting point; the
        // nearest candidate within the snap radius wins.
        val nearbyExisting = nodes
            .asSequence()
            .filter { it.id != lastNodeId }
            .map { node -> node to hypot(position.x - node.x, position.y - node.y) }
            .filter { it.second <= SNAP_DISTANCE_METERS }
            .minByOrNull { it.second }

        if (nearbyExisting != null) {
            addEdge(lastNodeId, nearbyExisting.first.id)
            lastNodeId = nearbyExisting.first.id
            // In PDR mode the tracker is moved onto the existing node's coordinates, so drift
            // gathered along the way is dropped. In AR mode only a reconnect event is logged.
            if (mode == MappingMode.PDR) {
                tracker.rebase(nearbyExisting.first.x, nearbyExisting.first.y)
            } else {
                arEngine.markEvent(
                    kind = "map_reconnect",
                    label = nearbyExisting.first.label,
                    nodeId = nearbyExisting.first.id
                )
            }
            // A node without a label is named by its id in the message.
            message = "Reconnected to ${nearbyExisting.first.label.ifBlank { nearbyExisting.first.id }}."
        } else {
            val suppliedLabel = pointLabel.trim().take(80)
            // Coordinates are rounded to centimeters, so later distance checks are measured from
            // the rounded point.
            val node = StoreMapNode(
                id = "n${nextNodeNumber++}",
                x = roundCentimeters(position.x),
                y = roundCentimeters(position.y),
                kind = kind,
                label = suppliedLabel
            )
            nodes = nodes + node
            addEdge(lastNodeId, node.id)
            lastNodeId = node.id
            if (mode == MappingMode.ARCORE) arEngine.markEvent("map_node:$kind", node.label, node.id)
            // Turns the kind into readable text by replacing underscores with spaces, for example
            // "aisle_end" becomes "aisle end marked.".
            message = "${kind.replace('_', ' ')} marked."
        }
        pointLabel = ""
    }

    /**
     * Adds a labeled event to the AR stream only; the walk graph is not changed.
     */
    fun markItem() {
        if (phase != MappingPhase.TRACKING || mode != MappingMode.ARCORE) return
        val item = itemLabel.trim()
        if (item.isBlank()) {
            message = "Enter a product name, SKU, or barcode before marking an item."
            return
        }
        arEngine.markEvent(kind = "item", label = item)
        itemLabel = ""
        message = "Item marked at the current AR pose."
    }

    /**
     * Like markItem, this adds a labeled event without a graph node, and it is ignored in PDR mode
     * or outside TRACKING.
     */
    fun markReferenceTag() {
        if (phase != MappingPhase.TRACKING || mode != MappingMode.ARCORE) return
        val tag = referenceTagLabel.trim()
        if (tag.isBlank()) {
            message = "Enter the QR or AprilTag identifier."
            return
        }
        arEngine.markEvent(kind = "reference_tag", label = tag)
        referenceTagLabel = ""
        message = "Reference tag marked for workstation alignment."
    }

    /**
     * AR readiness is judged by the live preview geometry, not by the hand-built graph. AR also
     * needs a floor outline of at least three points. The order matters: telemetry is recorded,
     * preview work is cancelled, the engine is finished, and then the draft is finalized.
     */
    fun finishMapping() {
        val hasWalkRoute = if (mode == MappingMode.ARCORE) {
            val preview = liveMapPreview
            preview?.geometry?.let { it.nodes.size >= 2 && it.edges.isNotEmpty() } == true
        } else {
            nodes.size >= 2 && edges.isNotEmpty()
        }
        if (!hasWalkRoute) {
            message = if (mode == MappingMode.ARCORE) {
                "Keep walking until the automatic map has at least two route samples."
            } else {
                "Mark at least one point away from the entrance."
            }
            return
        }
        if (mode == MappingMode.ARCORE) {
            val geometry = liveMapPreview?.geometry
            if (geometry == null || geometry.floorOutline.size < 3) {
                message = "No stable floor map yet. Keep walking and sweep the camera across shelves and walls."
                return
            }
            recordMappingEvent(
                eventType = "survey_finish_requested",
                telemetryClass = "lifecycle",
                metrics = currentMetrics()
            )
            // The schedule is not reset, because capture is over. The generation bump still
            // discards any reconstruction in flight, and liveMapPreview is kept for draftRequest.
            cancelLivePreviewWork(resetSchedule = false)
            val bundle = arEngine.finish()
            surveyBundlePath = bundle?.absolutePath
            recordMappingEvent(
                eventType = "survey_finished_capture",
                telemetryClass = "lifecycle",
                metrics = currentMetrics(
                    durationMs = if (surveyStartedAtMs > 0L) elapsedMsSince(surveyStartedAtMs) else 0L
                )
            )
            interruptedBySystem = false
            phase = MappingPhase.UPLOADING
            liveSyncStatus = "Finalizing map in the database…"
            finalizeARCoreDraft()
        } else {
            // A PDR survey only pauses the tracker, so resumeEditing can continue the same walk.
            tracker.pause()
            interruptedBySystem = false
            phase = MappingPhase.REVIEW
            message = null
        }
    }

    /**
     * Only PDR surveys can be reopened. Passing through PAUSED satisfies startSensors, which
     * resumes the tracker without an Activity.
     */
    fun resumeEditing() {
        if (phase != MappingPhase.REVIEW) return
        if (mode == MappingMode.ARCORE) {
            message = "AR recording is finalized. Start a new survey to capture another segment."
            return
        }
        phase = MappingPhase.PAUSED
        startSensors(null)
    }


  /**
   * Runs only from REVIEW with a store selected. In AR mode, REVIEW after a failure means the
   * finalize is retried. Otherwise the hand-built graph is posted as a new map.
   */
  fun upload() {
    val storeId = selectedStoreId ?: return
    if (phase != MappingPhase.REVIEW) return

    if (mode == MappingMode.ARCORE) {
      phase = MappingPhase.UPLOADING
      liveSyncStatus = "Retrying final map upload…"
      finalizeARCoreDraft()
      return
    }

    phase = MappingPhase.UPLOADING
    message = null

    // Only PDR reaches this point, so captureMethod resolves to "pdr_manual".
    val body = CreateStoreMapRequest(
      floor = floor.trim(), captureMethod = if (mode == MappingMode.ARCORE) "arcore_admin" else "pdr_manual",
      geometry = StoreMapGeometry(nodes = nodes, edges = edges),
    )
    // Any failure returns to REVIEW, so the user can call upload again.
    viewModelScope.launch {
      try {
        val saved = api.createMap(storeId, body, session.token)
        savedMap = saved
        phase = MappingPhase.SAVED
      } catch (e: ApiException) {
        phase = MappingPhase.REVIEW
        message = e.message ?: "Upload failed."
      } catch (e: Exception) {
        phase = MappingPhase.REVIEW
        message = "Upload failed: ${e.message ?: e.javaClass.simpleName}"
      }
    }
  }

  /**
   * Sends the complete preview draft through updateDraft instead of the evidence endpoint. It is
   * allowed only after a finalize failure that offered the fallback. If no draft can be built, it
   * returns without a message.
   */
  fun submitWithoutEvidence() {
    if (phase != MappingPhase.REVIEW || mode != MappingMode.ARCORE || !evidenceUploadFailed) return
    val request = draftRequest(complete = true) ?: return
    if (session.token == null) {
      message = "Sign in with the mapper account again, then retry."
      return
    }
    phase = MappingPhase.UPLOADING
    message = null
    liveSyncStatus = "Submitting phone preview without reconstruction evidence…"
    // Shares the finalizeAttempt counter with finalizeARCoreDraft, so retries and fallbacks get
    // distinct attempt numbers.
    val attempt = ++finalizeAttempt
      val finalizeStartElapsed = SystemClock.elapsedRealtime()
    viewModelScope.launch {
      try {
          // The two start events are queued without flushing; the outcome event below flushes them
          // together.
          recordMappingEventNow("finalize_started", "lifecycle", "evidence_bypassed", attempt = attempt, metrics = currentMetrics(), flush = false)
          recordMappingEventNow("fallback_confirmed", "errors", "evidence_bypassed", attempt = attempt, metrics = currentMetrics(), flush = false)
        val saved = syncDraft(request)
        savedMap = saved
          recordMappingEventNow("finalize_succeeded", "lifecycle", "evidence_bypassed", attempt = attempt, metrics = currentMetrics(durationMs = elapsedMsSince(finalizeStartElapsed)), flush = true)
        evidenceUploadFailed = false
        phase = MappingPhase.SAVED
        liveSyncStatus = "Map saved without evidence for admin review"
      } catch (e: ApiException) {
          // Converts the HTTP status into a telemetry code, for example 409 becomes
          // draft_conflict.
          val failure = telemetryFailure(e)
          recordMappingEventNow("finalize_failed", "errors", failure.first, failure.second, attempt, currentMetrics(durationMs = elapsedMsSince(finalizeStartElapsed)), flush = true)
        phase = MappingPhase.REVIEW
        message = e.message ?: "Upload failed."
        liveSyncStatus = "Final upload needs retry"
      } catch (e: Exception) {
          recordMappingEventNow("finalize_failed", "errors", "network_error", attempt = attempt, metrics = currentMetrics(durationMs = elapsedMsSince(finalizeStartElapsed)), flush = true)
        phase = MappingPhase.REVIEW
        message = "Upload failed: ${e.message ?: e.javaClass.simpleName}"
        liveSyncStatus = "Final upload needs retry"
      }
    }
  }

  /**
   * Test aid for PDR. A simulated step also clears ERROR back to TRACKING before moving the
   * tracker.
   */
  fun simulateStep() {
    if (mode != MappingMode.PDR) return
    if (phase != MappingPhase.TRACKING && phase != MappingPhase.ERROR) return
    if (phase == MappingPhase.ERROR) phase = MappingPhase.TRACKING
    tracker.simulateStep()
  }

    /** Bundle the price stills of a saved ARCore survey and upload them; the
     *  recording is deleted once the stills are stored on the backend. */
    fun exportAndUploadStills() {
        // Runs only for a saved ARCore survey. The "Preparing" and "Uploading" status prefixes act
        // as the guard against a second concurrent run.
        val storeId = selectedStoreId ?: return
        if (phase != MappingPhase.SAVED || mode != MappingMode.ARCORE) return
        if (stillsStatus.startsWith("Preparing") ||
            stillsStatus.startsWith("Uploading")
        ) return
        val token = session.token ?: run {
            stillsStatus = "Sign in with the mapper account again."
            return
        }
        stillsStatus = "Preparing stills…"
        viewModelScope.launch {
            try {
                // The bundle is built on the Default dispatcher, away from the main thread.
                val zip = withContext(Dispatchers.Default) {
                    exportStillsBundle()
                }
                try {
                    // Whole megabytes by integer division, so 2,500,000 bytes shows as "2 MB" and
                    // anything under 1,000,000 shows as "0 MB".
                    stillsStatus = "Uploading ${zip.length() / 1_000_000} MB of stills…"
                    val slot = api.requestStillsUpload(
                        storeId, arStatus.surveyId, token,
                    )
                    // If the upload throws, the recording is not deleted and stays on the device.
                    api.uploadStillsBundle(slot, zip, token)
                } finally {
                    // The temporary zip is deleted whether the upload succeeded or threw.
                    zip.delete()
                }
                // Free the recording on-device only now that the stills are
                // safe in the backend.
                arEngine.deleteRecordingVideo()
                stillsStatus = "Price stills uploaded — recording deleted"
            } catch (exception: Exception) {
                stillsStatus = "Stills upload failed: " +
                    (exception.message ?: exception.javaClass.simpleName)
            }
        }
    }

    /** Package the staged survey into a shareable file and hand back a share intent. */
    fun createSurveyShareIntent(context: Context, onReady: (Intent) -> Unit) {
        // Runs only for ARCore surveys in REVIEW or SAVED, and not while another export is
        // running.
        if (mode != MappingMode.ARCORE ||
            phase !in setOf(MappingPhase.REVIEW, MappingPhase.SAVED) ||
            surveyExporting
        ) return
        surveyExporting = true
        message = null
        viewModelScope.launch {
            // Packaging runs on IO and returns a Result of file name and intent. onReady is called
            // on the main dispatcher, and only on success.
            val result = withContext(Dispatchers.IO) { buildSurveyShareResult(context) }
            surveyExporting = false
            result
                .onSuccess { (fileName, intent) ->
                    exportedSurveyName = fileName
                    onReady(intent)
                }
                .onFailure { exception ->
                    message = "Could not package the survey: " +
                        (exception.message ?: exception.javaClass.simpleName)
                }
        }
    }

    /**
     * Discards the AR capture (onCleared finishes it instead), clears crash context and returns to
     * SETUP. Mode, store, floor and stride text are kept, and node numbering is reset later by
     * prepareMapping.
     */
    fun reset() {
        if (mode == MappingMode.ARCORE) arEngine.discard() else tracker.pause()
        telemetry.clearCrashContext()
        phase = MappingPhase.SETUP
        interruptedBySystem = false
        nodes = emptyList()
        edges = emptyList()
        floorOutline = emptyList()
        walkableAreas = emptyList()
        obstacleOutlines = emptyList()
        uncertainOutlines = emptyList()
        liveMapPreview = null
        mapPreviewStatus = "Waiting for depth evidence"
        cancelLivePreviewWork(resetSchedule = true)
        position = TrackingSnapshot()
        message = null
        savedMap = null
        evidenceUploadFailed = false
        surveyBundlePath = null
        exportedSurveyName = null
        surveyExporting = false
        liveSyncStatus = "Waiting to start"
        lastDraftUploadAtMs = 0L
        draftSyncFailureCount = 0
        surveyStartedAtMs = 0L
        telemetrySurveyStartedFor = ""
        hasTracked = false
        captureAlertMonitor.reset()
        captureAlert = null
        trackingInterruptedAtMs = null
        trackingInterruptionReasonCode = ""
        captureInterruptedAtMs = null
        livePreviewAttempt = 0
        draftSyncAttempt = 0
        finalizeAttempt = 0
    }


    /**
     * Edges are undirected: with A–B present, both addEdge(A, B) and addEdge(B, A) leave the list
     * unchanged.
     */
    private fun addEdge(from: String, to: String) {
        // Skips self-loops.
        if (from == to) return
        if (edges.any { edge -> edge.from == from && edge.to == to || edge.from == to && edge.to == from }) return
        edges = edges + StoreMapEdge(from, to)
    }

    // While an ARCore survey is tracking, drop an intersection node every 1.5 m
    // walked and link it to the previous node.
    internal fun onTrackingSnapshot(snapshot: TrackingSnapshot) {
        this.position = snapshot
        if (mode != MappingMode.ARCORE || phase != MappingPhase.TRACKING) return
        val previous = nodes.firstOrNull { it.id == lastNodeId } ?: return
        if (hypot(snapshot.x - previous.x, snapshot.y - previous.y) < AUTO_ROUTE_SAMPLE_METERS) return
        // Automatic nodes have no label and the kind "intersection"; their coordinates are rounded
        // to centimeters like hand-marked ones.
        val node = StoreMapNode(
            "n${nextNodeNumber++}",
            roundCentimeters(snapshot.x), roundCentimeters(snapshot.y), "intersection",
        )
        nodes = nodes + node
        addEdge(lastNodeId, node.id)
        lastNodeId = node.id
        // Tag the new node in the survey's event stream.
        arEngine.markEvent("map_node:intersection", "", node.id)
    }

    /**
     * Handles each AR status in order. It starts survey telemetry for a new survey id, opens or
     * closes tracking interruptions, updates capture alerts and the banner, and may schedule a
     * live preview refresh.
     */
    internal fun onArStatus(status: ArSurveyStatus) {
        arStatus = status
        // The first status that carries a new survey id starts the survey clock and records
        // survey_started once for that id.
        if (status.surveyId.isNotBlank() && telemetrySurveyStartedFor != status.surveyId) {
            telemetrySurveyStartedFor = status.surveyId
            surveyStartedAtMs = SystemClock.elapsedRealtime()
            recordMappingEvent("survey_started", "lifecycle", metrics = currentMetrics(status), flush = true)
        }
        // Any TRACKING status closes an open interruption; recordTrackingRecovered does nothing
        // when none is open.
        if (phase == MappingPhase.TRACKING && status.trackingState == "TRACKING") {
            hasTracked = true
            recordTrackingRecovered(status)
        } else if (
            phase == MappingPhase.TRACKING &&
            hasTracked &&
            status.statusSource == "camera" &&
            status.trackingState !in setOf("STARTING", "FINISHED")
        ) {
            recordTrackingInterrupted(status)
        }
        // Each alert vibrates once when it is raised, and the banner is recomputed for the same
        // timestamp.
        if (phase == MappingPhase.TRACKING) {
            val now = SystemClock.elapsedRealtime()
            captureAlertMonitor.onStatus(status, now)?.let { alert -> vibrate(alert.vibration) }
            captureAlertMonitor.onDepthHealth(status.depthEmptyStreak, now)
                ?.let { alert -> vibrate(alert.vibration) }
            captureAlert = captureAlertMonitor.banner(now)
        }
        if (phase == MappingPhase.TRACKING) {
            // Phones without depth support never schedule reconstructions; they only get an
            // explanatory status.
            if (status.depthSupported) maybeRefreshLiveMapPreview(status)
            else mapPreviewStatus = "Automatic mapping requires ARCore depth; use a depth-capable phone."
        }
    }

    /**
     * Records the error, vibrates with the lost pattern, pauses the engine, cancels preview work
     * and moves to ERROR, from which startSensors can restart.
     */
    internal fun onArError(error: String) {
        recordMappingEvent("handled_mapping_error", "errors", errorCode = "ar_runtime_error", metrics = currentMetrics(), flush = true)
        vibrate(CaptureAlertMonitor.LOST_VIBRATION)
        arEngine.pause()
        cancelLivePreviewWork(resetSchedule = true)
        phase = MappingPhase.ERROR
        message = error
    }

    /**
     * Requests the GPS fix at most once per prepared survey. A null fix leaves the survey usable.
     * Accuracy is truncated, so 4.7 m shows as "±4 m", and a missing accuracy shows "?".
     */
    private fun acquireGpsOnce() {
        if (gpsAttempted) return
        gpsAttempted = true
        gpsStatus = "Acquiring precise origin…"
        viewModelScope.launch {
            val fix = locationClient.acquireFix()
            if (fix == null) {
                gpsStatus = "No precise GPS fix; survey can still be exported"
            } else {
                arEngine.recordGps(fix)
                gpsStatus = "Origin ±${fix.accuracyM?.toInt() ?: "?"} m"
            }
        }
    }

    // Round to whole centimeters.
    private fun roundCentimeters(value: Double) = round(value * 100.0) / 100.0

    /** Play a one-shot vibration waveform; failures are ignored. */
    private fun vibrate(pattern: List<Long>) {
        val context = getApplication<Application>()
        @Suppress("DEPRECATION")
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                ?.defaultVibrator
        } else {
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        } ?: return
        runCatching {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern.toLongArray(), -1))
        }
    }

    /**
     * Starts at most one reconstruction cycle: snapshot the capture, reconstruct it under the
     * mutex, then apply the result or discard it. Survey id and generation are captured at request
     * time, so a result that returns after a cancel, a new survey or an older frame count is
     * rejected instead of overwriting newer state.
     */
    private fun maybeRefreshLiveMapPreview(status: ArSurveyStatus) {
        if (!livePreviewSchedule.shouldRequest(
                poseCount = status.poseCount,
                depthFrameCount = status.depthFrames,
                alreadyRunning = livePreviewJob?.isActive == true,
            )
        ) {
            return
        }

        val requestSurveyId = status.surveyId
        val requestGeneration = livePreviewGeneration
        // Cycle number used as the attempt field of every telemetry event in this cycle.
        val cycleId = ++livePreviewAttempt
        val startedAtMs = SystemClock.elapsedRealtime()
        mapPreviewStatus = (
            if (liveMapPreview == null) {
                "Building the first accurate on-device map…"
            } else {
                "Refreshing the on-device map…"
            }
        )
        // The Job is stored synchronously, so the next status update sees alreadyRunning as true.
        livePreviewJob = viewModelScope.launch {
            try {
                recordMappingEventNow(
                    eventType = "live_preview_requested",
                    telemetryClass = "lifecycle",
                    attempt = cycleId,
                    metrics = currentMetrics(status, preview = null),
                )
                val snapshotStartedAt = SystemClock.elapsedRealtime()
                // Snapshot creation runs on IO, and a null archive means there is not yet enough
                // data to reconstruct.
                val archive = withContext(Dispatchers.IO) { createPreviewSnapshot() }
                if (archive == null) {
                    recordMappingEventNow(
                        eventType = "live_preview_discarded",
                        telemetryClass = "lifecycle",
                        errorCode = "snapshot_not_ready",
                        attempt = cycleId,
                        metrics = currentMetrics(
                            status = status,
                            durationMs = elapsedMsSince(startedAtMs),
                            preview = null,
                        ),
                    )
                    val notReady = "Collecting enough stable depth evidence…"
                    mapPreviewStatus = notReady
                    return@launch
                }

                // The schedule is told about the request, with the archive's depth frame count,
                // only when a snapshot was actually created.
                livePreviewSchedule.markRequested(archive.depthFrameCount)
                try {
                    recordMappingEventNow(
                        eventType = "live_preview_snapshot_created",
                        telemetryClass = "lifecycle",
                        attempt = cycleId,
                        metrics = currentMetrics(
                            status = status,
                            snapshotBytes = archive.file.length(),
                            durationMs = elapsedMsSince(snapshotStartedAt),
                            preview = null,
                        ),
                    )

                    recordMappingEventNow(
                        eventType = "live_preview_reconstruction_started",
                        telemetryClass = "lifecycle",
                        attempt = cycleId,
                        metrics = currentMetrics(
                            status = status,
                            snapshotBytes = archive.file.length(),
                            preview = null,
                        ),
                    )
                    val reconstructionStartedAt = SystemClock.elapsedRealtime()
                    val preview = livePreviewReconstructionMutex.withLock {
                            onDeviceMapReconstructor.reconstruct(archive.file)
                        }
                    recordMappingEventNow(
                        eventType = "live_preview_reconstruction_succeeded",
                        telemetryClass = "lifecycle",
                        attempt = cycleId,
                        metrics = currentMetrics(
                            status = status,
                            snapshotBytes = archive.file.length(),
                            durationMs = elapsedMsSince(reconstructionStartedAt),
                            preview = preview,
                        ),
                    )

                    // Results are checked only after reconstruction. Leaving TRACKING discards
                    // them, and otherwise livePreviewDiscardCode compares survey id, generation
                    // and applied frame count. A null reason means the result is applied.
                    val discardReason = if (phase != MappingPhase.TRACKING) {
                        "capture_not_tracking"
                    } else {
                        livePreviewDiscardCode(
                            expectedSurveyId = requestSurveyId,
                            expectedGeneration = requestGeneration,
                            currentSurveyId = arStatus.surveyId,
                            currentGeneration = livePreviewGeneration,
                            appliedDepthFrames = appliedPreviewDepthFrames,
                            preview = preview,
                        )
                    }
                    if (discardReason == null) {
                        // Applying a preview replaces all four outline lists and the applied frame
                        // count together, so the UI never mixes outlines from two previews.
                        val appliedGeometry = preview.geometry
                        liveMapPreview = preview
                        appliedPreviewDepthFrames = preview.report.depthFrames
                        floorOutline = appliedGeometry.floorOutline
                        walkableAreas = appliedGeometry.walkableAreas
                        obstacleOutlines = appliedGeometry.obstacleOutlines
                        uncertainOutlines = appliedGeometry.uncertainOutlines
                        // For example, 3 puzzle pieces append " • map is in 3 pieces", and a
                        // single piece appends nothing.
                        val fragmentation = when {
                            preview.report.puzzlePieces > 1 ->
                                " • map is in ${preview.report.puzzlePieces} pieces"
                            else -> ""
                        }
                        mapPreviewStatus = (
                            "On-device server map • ${preview.report.depthFramesUsed} depth frames used" +
                                (if (preview.report.uncertainShapes > 0) {
                                    " • ${preview.report.uncertainShapes} areas need another pass"
                                } else {
                                    ""
                                }) + fragmentation
                        )
                        // Evaluate capture coaching off the freshly applied preview:
                        // a new alert vibrates once and the banner is refreshed.
                        val nowMs = SystemClock.elapsedRealtime()
                        val alert = captureAlertMonitor.onPuzzlePieces(preview.report.puzzlePieces, nowMs)
                        if (alert != null) vibrate(alert.vibration)
                        captureAlert = captureAlertMonitor.banner(nowMs)
                        recordMappingEventNow(
                            eventType = "live_preview_applied",
                            telemetryClass = "lifecycle",
                            attempt = cycleId,
                            metrics = currentMetrics(
                                status = arStatus,
                                snapshotBytes = archive.file.length(),
                                durationMs = elapsedMsSince(startedAtMs),
                                preview = preview,
                            ),
                        )
                        // Offer the applied geometry as a progressive draft.
                        maybeUploadProgressiveDraft()
                    } else {
                        recordMappingEventNow(
                            eventType = "live_preview_discarded",
                            telemetryClass = "lifecycle",
                            errorCode = discardReason,
                            attempt = cycleId,
                            metrics = currentMetrics(
                                status = arStatus,
                                snapshotBytes = archive.file.length(),
                                durationMs = elapsedMsSince(startedAtMs),
                                preview = preview,
                            ),
                        )
                    }
                } finally {
                    // Remove the snapshot archive even when the refresh is cancelled.
                    withContext(NonCancellable + Dispatchers.IO) { archive.file.delete() }
                }
            } catch (e: CancellationException) {
                withContext(NonCancellable) {
                    recordMappingEventNow(
                        eventType = "live_preview_cancelled",
                        telemetryClass = "lifecycle",
                        attempt = cycleId,
                        metrics = currentMetrics(durationMs = elapsedMsSince(startedAtMs)),
                    )
                }
                throw e
            } catch (e: Exception) {
                recordMappingEventNow(
                    eventType = "live_preview_failed",
                    telemetryClass = "errors",
                    errorCode = livePreviewFailureCode(e),
                    attempt = cycleId,
                    metrics = currentMetrics(durationMs = elapsedMsSince(startedAtMs)),
                    flush = true,
                )
                if (requestGeneration == livePreviewGeneration &&
                    phase == MappingPhase.TRACKING
                ) {
                    mapPreviewStatus = (
                        "Map preview is catching up; recording is still safe " +
                            "(${e.message ?: e.javaClass.simpleName})"
                    )
                }
            } finally {
                // A stale job must not clear the reference to a newer job, or the schedule would
                // see no running job and start a second one.
                if (requestGeneration == livePreviewGeneration) {
                    livePreviewJob = null
                }
            }
        }
    }


    /**
     * Bumping the generation makes every in-flight result fail the discard check. With
     * resetSchedule, the schedule and applied frame count start over as well; finishMapping passes
     * false because capture ends there.
     */
    private fun cancelLivePreviewWork(resetSchedule: Boolean) {
        livePreviewGeneration += 1L
        livePreviewJob?.cancel()
        livePreviewJob = null
        if (resetSchedule) {
            livePreviewSchedule.reset()
            appliedPreviewDepthFrames = 0
        }
    }

    /**
     * Sends the applied preview as an incomplete draft once it has a floor polygon, two nodes and
     * an edge, and at most every 10 s. Example: with the last attempt at 100,000 ms and now at
     * 108,000 ms, 8,000 ms is below 10,000 ms and nothing is sent.
     */
    private fun maybeUploadProgressiveDraft() {
        val preview = liveMapPreview ?: return
        val geometry = preview.geometry ?: return
        if (geometry.floorOutline.size < 3 || geometry.nodes.size < 2 || geometry.edges.isEmpty()) {
            return
        }
        val now = System.currentTimeMillis()
        // Upload a progressive draft at most once every ten seconds.
        if (now - lastDraftUploadAtMs < DRAFT_UPLOAD_INTERVAL_MS) {
            return
        }
        val payload = draftRequest(complete = false) ?: return
        // The timestamp is set before the launch, so a failed upload also waits the full interval
        // before the next try.
        lastDraftUploadAtMs = now
        val uploadAttempt = ++draftSyncAttempt
        val uploadStartedAtMs = SystemClock.elapsedRealtime()
        recordMappingEvent(
            eventType = "draft_sync_started",
            telemetryClass = "lifecycle",
            attempt = uploadAttempt,
            metrics = currentMetrics(),
        )
        liveSyncStatus = "Sending live map preview…"
        viewModelScope.launch {
            runCatching { syncDraft(payload) }
                .onSuccess {
                    // Successes that follow failures are logged as recoveries, along with how many
                    // failures came before.
                    val wasRecoveringFromFailure = draftSyncFailureCount > 0
                    if (wasRecoveringFromFailure) {
                        recordMappingEventNow(
                            eventType = "draft_sync_recovered",
                            telemetryClass = "lifecycle",
                            attempt = uploadAttempt,
                            metrics = currentMetrics(
                                retryCount = draftSyncFailureCount,
                                durationMs = elapsedMsSince(uploadStartedAtMs),
                            ),
                        )
                    }
                    draftSyncFailureCount = 0
                    recordMappingEventNow(
                        eventType = "draft_sync_succeeded",
                        telemetryClass = "lifecycle",
                        attempt = uploadAttempt,
                        metrics = currentMetrics(durationMs = elapsedMsSince(uploadStartedAtMs)),
                        flush = true,
                    )
                    // Status text is updated only while tracking, so a late reply does not
                    // overwrite the finalizing or saved status.
                    if (phase == MappingPhase.TRACKING) {
                        liveSyncStatus = "Live on admin • ${walkableAreas.size} floor areas • ${obstacleOutlines.size} obstacles"
                    }
                }
                .onFailure { error ->
                    draftSyncFailureCount += 1
                    val failure = telemetryFailure(error)
                    recordMappingEventNow(
                        eventType = "draft_sync_failed",
                        telemetryClass = "errors",
                        errorCode = failure.first,
                        httpStatus = failure.second,
                        attempt = uploadAttempt,
                        metrics = currentMetrics(
                            retryCount = draftSyncFailureCount,
                            durationMs = elapsedMsSince(uploadStartedAtMs),
                        ),
                        flush = true,
                    )
                    if (phase == MappingPhase.TRACKING) {
                        liveSyncStatus = "Admin sync delayed; retrying automatically"
                    }
                }
        }
    }


    // Uploads the completed AR draft together with its evidence and records the outcome.
    private fun finalizeARCoreDraft() {
        // Without a ready draft the survey goes to REVIEW, where upload retries the finalize.
        val request = draftRequest(complete = true)
        if (request == null) {
            phase = MappingPhase.REVIEW
            message = "The automatic map is not ready to upload."
            return
        }
        val token = session.token
        // A missing token pauses in REVIEW without offering the fallback, because
        // submitWithoutEvidence would also need a token.
        if (token == null) {
            phase = MappingPhase.REVIEW
            evidenceUploadFailed = false
            message = "Sign in with the mapper account again, then retry the evidence upload."
            liveSyncStatus = "Final upload paused for sign-in"
            return
        }
        evidenceUploadFailed = false
        finalizeAttempt++
        val finalizeIdentity = finalizeAttempt
        // Holds an elapsedRealtime value in milliseconds, which elapsedMsSince measures against.
        val startedNanos = SystemClock.elapsedRealtime()
        recordMappingEvent("finalize_started", "lifecycle", attempt = finalizeIdentity, metrics = currentMetrics())
        viewModelScope.launch {
            try {
                val saved = finalizeWithEvidence(request, token, finalizeIdentity)
                savedMap = saved
                recordMappingEventNow("finalize_succeeded", "lifecycle", attempt = finalizeIdentity, metrics = currentMetrics(durationMs = elapsedMsSince(startedNanos)), flush = true)
                phase = MappingPhase.SAVED
                liveSyncStatus = "Map saved for admin review"
            } catch (error: ApiException) {
                phase = MappingPhase.REVIEW
                val (failureReason, failureStatus) = telemetryFailure(error)
                recordMappingEventNow("evidence_upload_failed", "errors", failureReason, failureStatus, finalizeIdentity, currentMetrics(durationMs = elapsedMsSince(startedNanos)))
                recordMappingEventNow("finalize_failed", "errors", failureReason, failureStatus, finalizeIdentity, currentMetrics(durationMs = elapsedMsSince(startedNanos)))
                when (evidenceFailureAction(error)) {
                    EvidenceFailureAction.SIGN_IN -> {
                        message = "The mapper sign-in was rejected. Sign in again, then retry — the recording is kept on this phone."
                        liveSyncStatus = "Final upload paused for sign-in"
                    }
                    EvidenceFailureAction.CONFLICT -> {
                        message = "The server already finalized this draft, so new evidence cannot be attached. Start a fresh survey if evidence is required."
                        liveSyncStatus = "Draft is already finalized"
                    }
                    EvidenceFailureAction.OFFER_FALLBACK -> {
                        evidenceUploadFailed = true
                        recordMappingEventNow("fallback_offered", "errors", failureReason, failureStatus, finalizeIdentity, currentMetrics(durationMs = elapsedMsSince(startedNanos)))
                        message = "Evidence upload failed — the map was not submitted. Check the connection and retry, or choose Submit without evidence."
                        liveSyncStatus = "Evidence upload needs retry"
                    }
                }
                telemetry.flush(token)
            } catch (error: Exception) {
                phase = MappingPhase.REVIEW
                evidenceUploadFailed = true
                val packaging = error is EvidencePackagingException
                val reason = if (packaging) "evidence_package_failed" else "evidence_upload_failed"
                val code = if (packaging) "package_failed" else "network_error"
                recordMappingEventNow(reason, "errors", code, attempt = finalizeIdentity, metrics = currentMetrics(durationMs = elapsedMsSince(startedNanos)))
                recordMappingEventNow("finalize_failed", "errors", code, attempt = finalizeIdentity, metrics = currentMetrics(durationMs = elapsedMsSince(startedNanos)))
                recordMappingEventNow("fallback_offered", "errors", code, attempt = finalizeIdentity, metrics = currentMetrics(durationMs = elapsedMsSince(startedNanos)), flush = true)
                message = "Evidence packaging or upload failed — the map was not submitted. Retry, or choose Submit without evidence."
                liveSyncStatus = "Evidence upload needs retry"
            }
        }
    }


    /**
     * Packages the evidence archive on IO, then uploads it with the draft's floor under
     * draftUploadMutex and returns the saved record. Packaging errors, including a null archive,
     * are wrapped in EvidencePackagingException, so the caller can tell them apart from upload
     * errors.
     */
    private suspend fun finalizeWithEvidence(
        request: UpsertStoreMapDraftRequest,
        token: String,
        attempt: Int
    ): StoreMapRecord {
        val storeId = checkNotNull(selectedStoreId)
        val cacheDir = getApplication<Application>().cacheDir
        val packageStartedAt = SystemClock.elapsedRealtime()
        recordMappingEventNow(
            eventType = "evidence_package_started",
            telemetryClass = "lifecycle",
            attempt = attempt,
            metrics = currentMetrics(),
        )
        val evidenceFile = try {
            withContext(Dispatchers.IO) {
                arEngine.exportEvidenceZip(cacheDir)
                    ?: error("Evidence archive was not created.")
            }
        } catch (error: Exception) {
            throw EvidencePackagingException(error)
        }
        try {
            recordMappingEventNow(
                eventType = "evidence_packaged",
                telemetryClass = "lifecycle",
                attempt = attempt,
                metrics = currentMetrics(
                    evidenceBytes = evidenceFile.length(),
                    durationMs = elapsedMsSince(packageStartedAt),
                ),
            )
            val uploadStartedAt = SystemClock.elapsedRealtime()
            recordMappingEventNow(
                eventType = "evidence_upload_started",
                telemetryClass = "lifecycle",
                attempt = attempt,
                metrics = currentMetrics(evidenceBytes = evidenceFile.length()),
            )
            liveSyncStatus = "Uploading survey evidence for reconstruction…"
            val record = draftUploadMutex.withLock {
                api.finalizeDraftWithEvidence(
                    storeId,
                    arStatus.surveyId,
                    request.floor,
                    evidenceFile,
                    token,
                )
            }
            recordMappingEventNow(
                eventType = "evidence_upload_succeeded",
                telemetryClass = "lifecycle",
                attempt = attempt,
                metrics = currentMetrics(
                    evidenceBytes = evidenceFile.length(),
                    durationMs = elapsedMsSince(uploadStartedAt),
                ),
            )
            return record
        } finally {
            // The packaged archive is only needed for the upload.
            withContext(Dispatchers.IO) { evidenceFile.delete() }
        }
    }

    /**
     * Returns null unless the survey id is non-blank and the preview has at least three outline
     * points, two nodes and one edge. These are the same thresholds that finishMapping and the
     * progressive upload check.
     */
    private fun draftRequest(complete: Boolean): UpsertStoreMapDraftRequest? =
        liveMapPreview?.geometry
            ?.takeIf {
                arStatus.surveyId.isNotBlank() &&
                    it.floorOutline.size >= 3 &&
                    it.nodes.size >= 2 &&
                    it.edges.isNotEmpty()
            }
            ?.let { geometry ->
                UpsertStoreMapDraftRequest(
                    floor = floor.trim(),
                    geometry = geometry,
                    complete = complete,
                )
            }

    /**
     * Holds draftUploadMutex for the whole call. A missing store or token throws
     * IllegalStateException, which callers catch as a generic failure.
     */
    private suspend fun syncDraft(
        request: UpsertStoreMapDraftRequest,
    ): StoreMapRecord = draftUploadMutex.withLock {
        val storeId = checkNotNull(selectedStoreId)
        val token = checkNotNull(session.token) { "Sign in with the mapper account again." }
        api.updateDraft(storeId, arStatus.surveyId, request, token)
    }
    /**
     * The first loss stamps the time and records tracking_interrupted. Further losses with a
     * different reason record only tracking_reason_changed, and a repeat of the same reason
     * records nothing. Nothing happens before a survey id exists.
     */
    private fun recordTrackingInterrupted(status: ArSurveyStatus = arStatus) {
        if (status.surveyId.isBlank()) return
        val reasonCode = trackingInterruptionCode(status)
        if (trackingInterruptedAtMs == null) {
            trackingInterruptedAtMs = SystemClock.elapsedRealtime()
            trackingInterruptionReasonCode = reasonCode
            recordMappingEvent(
                eventType = "tracking_interrupted",
                telemetryClass = "errors",
                errorCode = reasonCode,
                flush = true,
                metrics = currentMetrics(status),
            )
        } else if (reasonCode != trackingInterruptionReasonCode) {
            trackingInterruptionReasonCode = reasonCode
            recordMappingEvent(
                eventType = "tracking_reason_changed",
                telemetryClass = "errors",
                errorCode = reasonCode,
                flush = true,
                metrics = currentMetrics(status),
            )
        }
    }

    /**
     * Does nothing without an open interruption. Otherwise it clears the open interruption and
     * reports the reason it opened with, plus the time since the stamp.
     */
    private fun recordTrackingRecovered(status: ArSurveyStatus) {
        val interruptedAt = trackingInterruptedAtMs ?: return
        val reasonCode = trackingInterruptionReasonCode
        trackingInterruptedAtMs = null
        trackingInterruptionReasonCode = ""
        recordMappingEvent(
            eventType = "tracking_recovered",
            telemetryClass = "lifecycle",
            errorCode = reasonCode,
            metrics = currentMetrics(
                status = status,
                interruptedMs = elapsedMsSince(interruptedAt),
            ),
        )
    }

    /**
     * Fire-and-forget wrapper. Default metrics are computed at the call, not when the coroutine
     * runs, so they reflect the state at that moment.
     */
    private fun recordMappingEvent(
        eventType: String,
        telemetryClass: String,
        errorCode: String = "",
        httpStatus: Int = 0,
        attempt: Int = 0,
        metrics: MappingEventMetrics = currentMetrics(),
        flush: Boolean = false,
    ) {
        viewModelScope.launch {
            recordMappingEventNow(
                eventType = eventType,
                telemetryClass = telemetryClass,
                errorCode = errorCode,
                httpStatus = httpStatus,
                attempt = attempt,
                metrics = metrics,
                flush = flush,
            )
        }
    }

    /**
     * Drops the event quietly when the store, the survey id or the token is missing. Every event
     * is tagged "arcore_admin", and flush sends the queue using the current token.
     */
    internal suspend fun recordMappingEventNow(
        eventType: String,
        telemetryClass: String,
        errorCode: String = "",
        httpStatus: Int = 0,
        attempt: Int = 0,
        metrics: MappingEventMetrics = currentMetrics(),
        flush: Boolean = false,
    ) {
        val storeId = selectedStoreId ?: return
        val surveyId = arStatus.surveyId.takeIf(String::isNotBlank) ?: return
        val token = session.token ?: return
        telemetry.record(
            storeId,
            surveyId,
            "arcore_admin",
            eventType,
            telemetryClass,
            errorCode,
            httpStatus,
            attempt,
            metrics,
        )
        if (flush) telemetry.flush(token)
    }

    /**
     * Node and edge counts come from the preview geometry when a preview is given, and from the
     * hand-built graph otherwise. Passing preview = null therefore reports the hand-built counts.
     */
    internal fun currentMetrics(
        status: ArSurveyStatus = arStatus,
        retryCount: Int = 0,
        snapshotBytes: Long = 0L,
        evidenceBytes: Long = 0L,
        durationMs: Long = 0L,
        interruptedMs: Long = 0L,
        preview: LiveMapPreview? = liveMapPreview,
    ): MappingEventMetrics = MappingEventMetrics(
        status.poseCount,
        status.depthFrames,
        preview?.report?.depthFramesUsed ?: 0,
        (preview?.geometry?.nodes ?: nodes).size,
        (preview?.geometry?.edges ?: edges).size,
        preview?.report?.walkableShapes ?: 0,
        preview?.report?.obstacleShapes ?: 0,
        preview?.report?.uncertainShapes ?: 0,
        preview?.report?.puzzlePieces ?: 0,
        retryCount,
        snapshotBytes,
        evidenceBytes,
        durationMs,
        interruptedMs,
    )

    /**
     * Clamped at zero. Passing 0 would return the whole time since boot, which is why
     * finishMapping checks surveyStartedAtMs first.
     */
    fun elapsedMsSince(startedAtMs: Long): Long =
        (SystemClock.elapsedRealtime() - startedAtMs).coerceAtLeast(0L)

    /**
     * Maps a failure to a telemetry code by exception type; anything else is reported as
     * preview_reconstruction_failed.
     */
    private fun livePreviewFailureCode(error: Throwable): String = when (error) {
        is IOException -> "preview_io_failed"
        is IllegalArgumentException -> "preview_invalid_evidence"
        is IllegalStateException -> "preview_invalid_state"
        else -> "preview_reconstruction_failed"
    }

    /**
     * Returns a code and status pair. Non-API errors give status 0 and "network_error", 503 gives
     * "server_error", and an unlisted status such as 404 gives "http_error" with 404.
     */
    private fun telemetryFailure(error: Throwable): Pair<String, Int> {
        val status = (error as? ApiException)?.status ?: 0
        val code = when (status) {
            401 -> "auth_rejected"
            403 -> "mapper_forbidden"
            409 -> "draft_conflict"
            413 -> "evidence_too_large"
            422 -> "invalid_evidence"
            in 500..599 -> "server_error"
            else -> if (status > 0) "http_error" else "network_error"
        }
        return code to status
    }

    /**
     * Cancels preview work, pauses the tracker and finishes the AR engine, so the recording is
     * finalized rather than discarded as it is in reset.
     */
    override fun onCleared() {
        cancelLivePreviewWork(resetSchedule = true)
        tracker.pause()
        arEngine.finish()
        super.onCleared()
    }


    companion object {
        /**
         * Radius within which markPoint joins an existing node instead of adding one.
         */
        private const val SNAP_DISTANCE_METERS = 1.5
        /**
         * Debounce delay applied to typed store searches.
         */
        internal const val STORE_SEARCH_DEBOUNCE_MS = 250L
        private const val DRAFT_UPLOAD_INTERVAL_MS = 10_000L
        /**
         * Walking distance between automatic route nodes in AR mode.
         */
        private const val AUTO_ROUTE_SAMPLE_METERS = 1.5
        private const val SameStoreNearMeters = 1.5
        /**
         * Minimum distance from the last node before markPoint accepts a new mark.
         */
        private const val MinimumSegmentMeters = 0.5
        /**
         * Allowed PDR stride range in meters, checked in prepareMapping.
         */
        private const val PdrMinimumStrideMeters = 0.3
        private const val PdrMaximumStrideMeters = 1.2
        private const val MaximumFloorLabelLength = 40
    }
}
