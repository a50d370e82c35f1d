package com.torvarix.app.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.opengl.GLSurfaceView
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.StoreMapEdge
import com.torvarix.app.data.StoreMapNode
import com.torvarix.app.data.StoreMapRecord
import com.torvarix.app.data.StoreSummary
import com.torvarix.app.mapping.ArCoreSurveyEngine
import com.torvarix.app.mapping.ArSurveyStartResult
import com.torvarix.app.mapping.ArSurveyStatus
import com.torvarix.app.mapping.CaptureAlert
import com.torvarix.app.mapping.CaptureAlertMonitor
import com.torvarix.app.mapping.LiveMapPreview
import com.torvarix.app.mapping.MappingTelemetry
import com.torvarix.app.mapping.MappingTracker
import com.torvarix.app.mapping.SurveyMetadata
import com.torvarix.app.mapping.TrackingSnapshot
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.math.hypot

class MappingViewModel(application: Application) : AndroidViewModel(application) {
    private val session = SessionManager(application)
    val isMapper: Boolean get() = "mapper" in session.roles

    var stores by mutableStateOf<List<StoreSummary>>(emptyList())
        private set
    var selectedStoreId by mutableStateOf<Long?>(null)
    var floor by mutableStateOf("")

    var strideText by mutableStateOf("0.75")

    var mode by mutableStateOf(MappingMode.PDR)

    var arCaptureProfile by mutableStateOf(ArCaptureProfile.Geometry)

    var phase by mutableStateOf(MappingPhase.IDLE)
        private set

    var position by mutableStateOf(TrackingSnapshot(0.0, 0.0, 0.0, 0, 15, null))
        private set
    var nodes by mutableStateOf<List<StoreMapNode>>(emptyList())
        private set
    var edges by mutableStateOf<List<StoreMapEdge>>(emptyList())
        private set
    var savedMap by mutableStateOf<StoreMapRecord?>(null)
        private set

    /**
     * Always the id of a node in nodes; markPoint returns silently if it is not found.
     */
    private var lastNodeId = "n0"
    private var nextNodeNumber = 1
    private var strideMeters = 0.75
    var pointLabel by mutableStateOf("")

    var itemLabel by mutableStateOf("")

    var referenceTagLabel by mutableStateOf("")

    var message by mutableStateOf<String?>(null)
        private set

    var liveMapPreview by mutableStateOf<LiveMapPreview?>(null)
        private set

    var mapPreviewStatus by mutableStateOf("Waiting for depth evidence")
        private set
    var liveSyncStatus by mutableStateOf("Live tracking: waiting")
        private set

    var arStatus by mutableStateOf(ArSurveyStatus())
        private set
    var captureAlert by mutableStateOf<CaptureAlert?>(null)
        private set

    var gpsStatus by mutableStateOf("Not used")
        private set
    var surveyBundlePath by mutableStateOf<String?>(null)
        private set
    var exportedSurveyName by mutableStateOf<String?>(null)
        private set
    var evidenceUploadFailed by mutableStateOf(false)
        private set

    private lateinit var tracker: MappingTracker
    private lateinit var telemetry: MappingTelemetry
    internal lateinit var arEngine: ArCoreSurveyEngine

    private lateinit var captureAlertMonitor: CaptureAlertMonitor
    private var entranceEventQueued = false
    private var interruptedBySystem = false
    private var surveyStartedAtMs = 0L
    private var lastDraftUploadAtMs = 0L
    private var trackingInterruptedAtMs: Long? = null
    private var trackingInterruptionReasonCode = ""
    private var captureInterruptedAtMs: Long? = null
    private var livePreviewAttempt = 0
    private var draftSyncAttempt = 0
    private var finalizeAttempt = 0
    private var hasTracked = false
    private var draftSyncFailureCount = 0
    private var telemetrySurveyStartedFor = ""
    private var gpsAttempted = false

    private companion object {
        const val SameStoreNearMeters = 1.5
        const val MinimumSegmentMeters = 0.5
        const val PdrMinimumStrideMeters = 0.3
        const val PdrMaximumStrideMeters = 1.2
        const val MaximumFloorLabelLength = 40
    }

    fun prepareMapping(): Boolean {
        if (selectedStoreId == null) {
            message = "Select a store."
            return false
        }

        // Unparseable text falls back to 0.75 m. The range check below applies only to PDR, so
        // ARCore keeps any parsed value.
        val stride = strideText.toDoubleOrNull() ?: 0.75
        // For example, "1.5" is rejected and blank text passes as 0.75.
        if (mode == MappingMode.PDR && stride !in PdrMinimumStrideMeters..PdrMaximumStrideMeters) {
            message = "Stride must be between %.2f and %.2f meters.".format(
                Locale.US,
                PdrMinimumStrideMeters,
                PdrMaximumStrideMeters
            )
            return false
        }
        // Length is counted after trimming, matching the trimmed floor sent with the survey
        // metadata.
        if (floor.trim().length > MaximumFloorLabelLength) {
            message = "Floor must be $MaximumFloorLabelLength characters or fewer."
            return false
        }
        if (mode == MappingMode.ARCORE && !isMapper) {
            message = "ARCore survey capture is available only to an active mapper account."
            return false
        }

        strideMeters = stride
        // Every survey restarts from a single entrance node n0 at the origin. lastNodeId and
        // nextNodeNumber below must agree with it so the next new node is n1.
        nodes = listOf(StoreMapNode("n0", 0.0, 0.0, "entrance", "Entrance"))
        edges = emptyList()
        floorOutline = emptyList()
        walkableAreas = emptyList()
        obstacleOutlines = emptyList()
        uncertainOutlines = emptyList()
        liveMapPreview = null
        mapPreviewStatus = "Waiting for depth evidence"
        cancelLivePreviewWork(resetSchedule = true)
        position = TrackingSnapshot(0.0, 0.0, 0.0, 0, 15, null)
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
        // captureAlertMonitor, tracker and telemetry are lateinit and must be set before this
        // runs, or Kotlin throws UninitializedPropertyAccessException.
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
        if (mode == MappingMode.PDR) tracker.begin(strideMeters)
        phase = MappingPhase.PREPARED
        if (mode == MappingMode.ARCORE) {
            // Telemetry is refreshed only when a session token exists; the launch is not awaited,
            // so preparation returns before it finishes.
            session.token?.let { token ->
                viewModelScope.launch { telemetry.refresh(token) }
            }
        }
        return true
    }

    fun createArSurfaceView(context: Context): GLSurfaceView = arEngine.createSurfaceView(context)

    fun startSensors(activity: Activity? = null) {
        // Whether this start resumes a capture paused by the system.
        val resumedCapture = interruptedBySystem
        // A system interruption leaves the phase at TRACKING, so a resumed capture must skip this
        // check; without the bypass it would return here and never restart.
        if (!resumedCapture && phase !in setOf(
                MappingPhase.PREPARED,
                MappingPhase.PAUSED,
                MappingPhase.ERROR
            )
        ) {
            return
        }
        if (mode == MappingMode.ARCORE) {
            val arActivity = activity
            if (arActivity == null) {
                phase = MappingPhase.ERROR
                message = "An Activity is required to start ARCore."
                return
            }
            val store = stores.firstOrNull { it.id == selectedStoreId }
            // A missing store id returns without changing phase or message; the store name falls
            // back to empty when the id is not in stores.
            val storeId = selectedStoreId ?: return
            when (val result = arEngine.start(
                activity = arActivity,
                metadata = SurveyMetadata(storeId = storeId, floor = floor.trim(), storeName = store?.name.orEmpty()),
                profile = arCaptureProfile
            )) {
                ArSurveyStartResult.Started -> {
                    // The flag is cleared only on Started. After a failure it stays set, so the
                    // next start is still reported as a resume and captureInterruptedAtMs still
                    // holds the original pause time.
                    interruptedBySystem = false
                    phase = MappingPhase.TRACKING
                    message = null
                    liveSyncStatus = "Building the first coarse floor map…"
                    if (resumedCapture) {
                        // The timestamp is read and then cleared so one pause is reported only
                        // once.
                        val interruptedAt = captureInterruptedAtMs
                        captureInterruptedAtMs = null
                        recordMappingEvent(
                            eventType = "survey_capture_resumed",
                            source = "lifecycle",
                            reasonCode = "app_backgrounded",
                            metrics = currentMetrics(
                                pausedDurationMs = interruptedAt?.let(::elapsedMsSince) ?: 0L
                            )
                        )
                    }
                    if (!entranceEventQueued) {
                        // Records the entrance node once per survey.
                        arEngine.markEvent(metadataJson = "map_node:entrance", label = "Entrance", nodeId = "n0")
                        entranceEventQueued = true
                    }
                    acquireGpsOnce()
                }

                ArSurveyStartResult.InstallRequested -> {
                    phase = MappingPhase.PREPARED
                    message = "Finish installing Google Play Services for AR, then return here."
                }

                is ArSurveyStartResult.Failed -> {
                    if (resumedCapture) {
                        val interruptedAt = captureInterruptedAtMs
                        recordMappingEvent(
                            eventType = "survey_capture_resume_failed",
                            source = "errors",
                            reasonCode = "arcore_resume_failed",
                            metrics = currentMetrics(
                                pausedDurationMs = interruptedAt?.let(::elapsedMsSince) ?: 0L
                            ),
                            isWarning = true
                        )
                    }
                    phase = MappingPhase.ERROR
                    message = result.message
                }
            }
        } else {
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

    fun handleSystemInterruption() {
        // Ignoring a second interruption keeps the first captureInterruptedAtMs, so the paused
        // duration reported on resume counts from the original pause.
        if (phase != MappingPhase.TRACKING || interruptedBySystem) return
        captureInterruptedAtMs = SystemClock.elapsedRealtime()
        if (mode == MappingMode.ARCORE) {
            recordMappingEvent(
                eventType = "survey_capture_interrupted",
                source = "errors",
                reasonCode = "app_backgrounded",
                metrics = currentMetrics(),
                isWarning = true
            )
        }
        // ARCore pauses the engine and drops pending preview work; PDR pauses only the step
        // tracker.
        if (mode == MappingMode.ARCORE) arEngine.pause() else tracker.pause()
        if (mode == MappingMode.ARCORE) cancelLivePreviewWork(resetSchedule = true)
        interruptedBySystem = true
        message = "Survey still active. Return to the app to resume recording automatically."
    }

    /**
     * This only sets a message; leaving the screen has to be blocked by the caller.
     */
    fun preventSurveyExit() {
        if (phase != MappingPhase.TRACKING) return
        message = "The survey is still running. Tap Finish survey before leaving this screen."
    }

    /**
     * Runs in any phase and always ends in ERROR; only the message depends on which permission was
     * refused.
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

    fun markPoint(kind: String) {
        if (phase != MappingPhase.TRACKING) return
        val previous = nodes.firstOrNull { it.id == lastNodeId } ?: return
        // Distance from the last marked node. For example, last node (0,0) and position (0.3,0.4)
        // gives 0.5 m, which is allowed because only values below 0.5 are rejected.
        val moved = hypot(position.x - previous.x, position.y - previous.y)
        if (moved < MinimumSegmentMeters) {
            message = "Walk at least half a meter before marking another point."
            return
        }

        // Snaps to the closest other node within 1.5 m instead of creating a duplicate. The last
        // node is excluded so a point is never linked to itself.
        val nearbyExisting = nodes
            .asSequence()
            .filter { it.id != lastNodeId }
            .map { node -> node to hypot(position.x - node.x, position.y - node.y) }
            .filter { it.second <= SameStoreNearMeters }
            .minByOrNull { it.second }

        if (nearbyExisting != null) {
            addEdge(lastNodeId, nearbyExisting.first.id)
            lastNodeId = nearbyExisting.first.id
            if (mode == MappingMode.PDR) {
                // PDR moves its position to the stored node coordinates; ARCore records a
                // reconnect event at that node instead.
                tracker.rebase(nearbyExisting.first.x, nearbyExisting.first.y)
            } else {
                arEngine.markEvent(
                    metadataJson = "map_reconnect",
                    label = nearbyExisting.first.label,
                    nodeId = nearbyExisting.first.id
                )
            }
            message = "Reconnected to ${nearbyExisting.first.label.ifBlank { nearbyExisting.first.id }}."
        } else {
            // Labels are capped at 80 characters. On a reconnect the typed label is unused but is
            // still cleared below.
            val suppliedLabel = pointLabel.trim().take(80)
            val node = StoreMapNode(
                id = "n${nextNodeNumber++}",
                x = roundCentimeters(position.x),
                y = roundCentimeters(position.y),
                type = kind,
                label = suppliedLabel
            )
            nodes = nodes + node
            addEdge(lastNodeId, node.id)
            lastNodeId = node.id
            if (mode == MappingMode.ARCORE) arEngine.markEvent("map_node:$kind", node.label, node.id)
            // For example, kind "shelf_end" shows "shelf end marked."
            message = "${kind.replace('_', ' ')} marked."
        }
        pointLabel = ""
    }

    fun markItem() {
        // Items and reference tags exist only in ARCore tracking; other calls are ignored without
        // a message.
        if (phase != MappingPhase.TRACKING || mode != MappingMode.ARCORE) return
        val item = itemLabel.trim()
        if (item.isBlank()) {
            message = "Enter a product name, SKU, or barcode before marking an item."
            return
        }
        arEngine.markEvent(metadataJson = "item", label = item)
        itemLabel = ""
        message = "Item marked at the current AR pose."
    }

    fun markReferenceTag() {
        if (phase != MappingPhase.TRACKING || mode != MappingMode.ARCORE) return
        val tag = referenceTagLabel.trim()
        if (tag.isBlank()) {
            message = "Enter the QR or AprilTag identifier."
            return
        }
        arEngine.markEvent(metadataJson = "reference_tag", label = tag)
        referenceTagLabel = ""
        message = "Reference tag marked for workstation alignment."
    }

    fun finishMapping() {
        // ARCore completeness is judged from the automatically built preview geometry, not from
        // manually marked nodes.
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
            // At least three points are needed for the floor outline to form a polygon.
            if (geometry == null || geometry.floorOutline.size < 3) {
                message = "No stable floor map yet. Keep walking and sweep the camera across shelves and walls."
                return
            }
            recordMappingEvent(
                eventType = "survey_finish_requested",
                source = "lifecycle",
                metrics = currentMetrics()
            )
            cancelLivePreviewWork(resetSchedule = false)
            val bundle = arEngine.finish()
            // finish can return null, and then no bundle path is kept.
            surveyBundlePath = bundle?.absolutePath
            recordMappingEvent(
                eventType = "survey_finished_capture",
                source = "lifecycle",
                metrics = currentMetrics(
                    durationMs = if (surveyStartedAtMs > 0L) elapsedMsSince(surveyStartedAtMs) else 0L
                )
            )
            // Cleared so a later start is not treated as resuming an interrupted capture.
            interruptedBySystem = false
            phase = MappingPhase.UPLOADING
            liveSyncStatus = "Finalizing map in the database…"
            finalizeARCoreDraft()
        } else {
            tracker.pause()
            interruptedBySystem = false
            phase = MappingPhase.REVIEW
            message = null
        }
    }

    /**
     * Only PDR can go back to editing. The phase is set to PAUSED first because startSensors
     * rejects REVIEW.
     */
    fun resumeEditing() {
        if (phase != MappingPhase.REVIEW) return
        if (mode == MappingMode.ARCORE) {
            message = "AR recording is finalized. Start a new survey to capture another segment."
            return
        }
        phase = MappingPhase.PAUSED
        // A null activity is accepted here because the PDR branch of startSensors never uses it.
        startSensors(null)
    }

}

enum class MappingMode(val label: String) {
    PDR("Phone-only fallback"),
    ARCORE("ARCore sync")
}

/** Capture presets trade resource use for geometry density. */
enum class ArCaptureProfile(
    val label: String,
    val description: String,
    val targetDepthHz: Double
) {
    /**
     * targetDepthHz sets the depth sampling rate: 1.0 for GeometryFast, 2.0 for Geometry and 3.0
     * for DetailedProducts.
     */
    Geometry(
        label = "Geometry",
        description = "Balanced coverage with full shelf/product semantics",
        targetDepthHz = 2.0
    ),
    GeometryFast(
        label = "Geometry fast",
        description = "Lower-battery floor, walkable area, and obstacle preview",
        targetDepthHz = 1.0
    ),
    DetailedProducts(
        label = "Detailed products",
        description = "Denser sampling and retry bursts for labels, QR codes, and packaging",
        targetDepthHz = 3.0
    )
}

enum class MappingPhase { IDLE, PREPARED, TRACKING, PAUSED, REVIEW, UPLOADING, DONE, ERROR }
