package com.torvarix.app.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.StoreMapEdge
import com.torvarix.app.data.StoreMapNode
import com.torvarix.app.data.StoreMapsApi
import com.torvarix.app.location.LocationClient
import com.torvarix.app.mapping.ArCoreSurveyEngine
import com.torvarix.app.mapping.ArSurveyStatus
import com.torvarix.app.mapping.CaptureAlertMonitor
import com.torvarix.app.mapping.MappingTelemetry
import com.torvarix.app.mapping.MappingTracker
import com.torvarix.app.mapping.TrackingSnapshot
import kotlin.math.hypot
import kotlin.math.round
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MappingViewModel(application: Application) : AndroidViewModel(application) {

    private val session = SessionManager(application)
    private val tracker = MappingTracker(application) { this.onTrackingSnapshot(it) }
    private val telemetry = MappingTelemetry(application)
    private val locationClient = LocationClient(application)
    internal val arEngine = ArCoreSurveyEngine(application, ::onArStatus, ::onTrackingSnapshot, ::onArError)
    private val captureAlertMonitor = CaptureAlertMonitor()
    internal val api = StoreMapsApi()
    private var gpsAttempted = false
    private var hasTracked = false
    private var interruptedBySystem = false
    // ---- Draft sync ----
    private var lastDraftUploadAtMs = 0L
    private var draftSyncFailureCount = 0
    // ---- Session telemetry ----
    private var surveyStartedAtMs = 0L
    private var telemetrySurveyStartedFor = ""
    private var trackingInterruptedAtMs: Long? = null
    private var trackingInterruptionReasonCode = ""
    private var captureInterruptedAtMs: Long? = null
    private var livePreviewAttempt = 0
    private var draftSyncAttempt = 0
    private var finalizeAttempt = 0

    /** Bundle the price stills of a saved ARCore survey and upload them; the
     *  recording is deleted once the stills are stored on the backend. */
    fun exportAndUploadStills() {
        val storeId = selectedStoreId ?: return
        if (phase != MappingPhase.SAVED || mode != MappingMode.ARCORE) return
        // The status text doubles as the in-flight flag, so a second tap while stills are being
        // prepared or uploaded does nothing.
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
                val zip = withContext(Dispatchers.Default) {
                    buildStillsBundle()
                }
                // Integer division truncates, so 2,500,000 bytes shows as "2 MB" and anything
                // under 1,000,000 bytes shows as "0 MB".
                stillsStatus = "Uploading ${zip.length() / 1_000_000} MB of stills…"
                val slot = api.requestStillsUpload(
                    storeId, arStatus.surveyId, token,
                )
                // If the upload throws, the catch runs before any delete, so the recording stays
                // on the device.
                api.uploadStillsBundle(slot, zip, token)
                zip.delete()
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
        if (mode != MappingMode.ARCORE ||
            phase !in setOf(MappingPhase.REVIEW, MappingPhase.SAVED) ||
            surveyExporting
        ) return
        // Set before launching so a repeated tap returns at the guard above while packaging runs.
        surveyExporting = true
        message = null
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { packageSurvey(context) }
            // Cleared before the result is inspected, so both success and failure allow another
            // export.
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
        // Clearing this lets the next survey id record a fresh survey_started event.
        telemetrySurveyStartedFor = ""
        // Reset so interruptions are not reported until the next survey has tracked at least once.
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

    private var lastNodeId: String? = null
    private var nextNodeNumber = 0

    private fun addEdge(from: String?, to: String?) {
        // Skips self-loops, including when both ids are null.
        if (from == to) return
        // Edges are treated as undirected, so A→B blocks a later B→A.
        if (edges.any { edge -> edge.from == from && edge.to == to || edge.from == to && edge.to == from }) return
        edges = edges + StoreMapEdge(from, to)
    }

    // While an ARCore survey is tracking, drop an intersection node every 1.5 m
    // walked and link it to the previous node.
    internal fun onTrackingSnapshot(snapshot: TrackingSnapshot) {
        // Position is updated for every snapshot, even when no node is dropped.
        this.position = snapshot
        if (mode != MappingMode.ARCORE || phase != MappingPhase.TRACKING) return
        // Nodes are only dropped once lastNodeId points at an existing node.
        val previous = nodes.firstOrNull { it.id == lastNodeId } ?: return
        // Distance is in the x/y plane from the last node's rounded position. A move of (1.0, 1.0)
        // gives about 1.41 and is skipped, while (1.2, 1.2) gives about 1.70 and drops a node.
        if (hypot(snapshot.x - previous.x, snapshot.y - previous.y) < 1.5) return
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

    internal fun onArStatus(status: ArSurveyStatus) {
        arStatus = status
        // The event fires once per distinct non-blank survey id. The elapsedRealtime clock is not
        // affected by wall-clock changes.
        if (status.surveyId.isNotBlank() && telemetrySurveyStartedFor != status.surveyId) {
            telemetrySurveyStartedFor = status.surveyId
            surveyStartedAtMs = SystemClock.elapsedRealtime()
            recordMappingEvent("survey_started", "lifecycle", metrics = currentMetrics(status), immediate = true)
        }
        // An interruption is only recorded after tracking has been seen, comes from the camera,
        // and is not a start or finish state.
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
        if (phase == MappingPhase.TRACKING) {
            val now = SystemClock.elapsedRealtime()
            // Status and depth alerts are checked separately, so one update can vibrate twice.
            captureAlertMonitor.onStatus(status, now)?.let { alert -> vibrate(alert.vibration) }
            captureAlertMonitor.onDepthHealth(status.depthEmptyStreak, now)
                ?.let { alert -> vibrate(alert.vibration) }
            captureAlert = captureAlertMonitor.banner(now)
        }
        if (phase == MappingPhase.TRACKING) {
            if (status.depthSupported) maybeRefreshLiveMapPreview(status)
            else mapPreviewStatus = "Automatic mapping requires ARCore depth; use a depth-capable phone."
        }
    }

    internal fun onArError(error: String) {
        recordMappingEvent("handled_mapping_error", "errors", errorCategory = "ar_runtime_error", metrics = currentMetrics(), immediate = true)
        vibrate(CaptureAlertMonitor.LOST_VIBRATION)
        // The engine and preview work are stopped before switching to ERROR, so no further preview
        // refresh is scheduled.
        arEngine.pause()
        cancelLivePreviewWork(resetSchedule = true)
        phase = MappingPhase.ERROR
        message = error
    }

    private fun acquireGpsOnce() {
        if (gpsAttempted) return
        // Set before the fix is requested and never cleared by reset(), so there is at most one
        // attempt per view model, even if it returns no fix.
        gpsAttempted = true
        gpsStatus = "Acquiring precise origin…"
        viewModelScope.launch {
            val fix = locationClient.acquireFix()
            if (fix == null) {
                gpsStatus = "No precise GPS fix; survey can still be exported"
            } else {
                arEngine.recordGps(fix)
                // Accuracy is truncated, so 4.8 shows as "±4 m". A missing accuracy shows as "±?
                // m".
                gpsStatus = "Origin ±${fix.accuracyM?.toInt() ?: "?"} m"
            }
        }
    }

    // Round to whole centimeters.
    private fun roundCentimeters(value: Double) = round(value * 100.0) / 100.0

    /** Play a one-shot vibration waveform; failures are ignored. */
    private fun vibrate(pattern: List<Long>) {
        val context = getApplication<Application>()
        // From Android S the vibrator comes from VibratorManager. Earlier versions use
        // VIBRATOR_SERVICE, and if neither is available the method returns silently.
        @Suppress("DEPRECATION")
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                ?.defaultVibrator
        } else {
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        } ?: return
        runCatching {
            // A repeat index of -1 plays the waveform once.
            vibrator.vibrate(VibrationEffect.createWaveform(pattern.toLongArray(), -1))
        }
    }

    companion object
}
