package com.torvarix.app.ui

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvarix.app.mapping.ArSurveyStatus
import com.torvarix.app.mapping.CaptureAlertMonitor
import com.torvarix.app.mapping.LivePreviewSchedule
import com.torvarix.app.mapping.OnDeviceMapReconstructor
import com.torvarix.app.mapping.livePreviewDiscardCode
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MappingViewModel(
    application: Application,
    private val captureRecorder: CaptureRecorder,
    private val uploader: TranscriptUploader,
    private val queuedDraftStore: QueuedDraftStore,
    private val workScheduler: WorkScheduler,
    private val onDeviceMapReconstructor: OnDeviceMapReconstructor,
    private val progressiveDraftMinIntervalMs: Long = 45_000L,
    private val eventLogger: MappingEventLogger? = null,
    private val networkQuality: NetworkQualityMonitor? = null,
    private val netProbe: (suspend (String) -> Boolean)? = null,
    private val uploadRequiresWifi: Boolean = false,
    captureAlertMonitor: CaptureAlertMonitor? = null,
) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(MappingUiState())
    val uiState: StateFlow<MappingUiState> = _uiState

    val phase: MappingPhase get() = _uiState.value.phase
    val lastTranscript: CaptureTranscript? get() = _uiState.value.finalTranscript
    val arStatus: ArSurveyStatus get() = _uiState.value.arStatus

    private val livePreviewSchedule = LivePreviewSchedule()

    private val livePreviewReconstructionMutex = Mutex()

    private val captureAlertMonitor: CaptureAlertMonitor = captureAlertMonitor ?: CaptureAlertMonitor()

    private val recordEgress =
        RecordEgress(netProbe = netProbe, networkQuality = networkQuality, uploadRequiresWifi = uploadRequiresWifi)

    /**
     * Only ever incremented, by cancelLiveMapPreview. It is never reset, so an old request can
     * never match again.
     */
    private var livePreviewGeneration = 0L

    private var livePreviewAttempt = 0

    private var appliedPreviewDepthFrames = 0

    private var livePreviewJob: Job? = null

    private val recorder = SurveyRecorder(
        uiState = _uiState,
        captureRecorder = captureRecorder,
        uploader = uploader,
        queuedDraftStore = queuedDraftStore,
        workScheduler = workScheduler,
        eventLogger = eventLogger,
        progressiveDraftMinIntervalMs = progressiveDraftMinIntervalMs,
        startLiveMapPreview = { maybeRefreshLiveMapPreview(it) },
        cancelLiveMapPreview = {
            // Capture ended: clear the advisory and drop any in-flight preview.
            captureAlert = null
            livePreviewJob?.cancel()
            livePreviewJob = null
            livePreviewGeneration += 1
        },
        netProbe = netProbe,
        networkQuality = networkQuality,
        uploadRequiresWifi = uploadRequiresWifi,
        onVibrate = { pattern -> vibrate(pattern) },
    )

    private val liveSurvey = LiveSurveyMonitor(
        uiState = _uiState,
        livePreviewSchedule = livePreviewSchedule,
        captureAlertMonitor = captureAlertMonitor,
    )

    /**
     * Before the first preview the message goes to mapPreviewMessage, and afterwards to
     * livePreviewMessage.
     */
    private fun setMapPreviewStatus(message: String) {
        val current = _uiState.value
        _uiState.value =
            if (current.liveMapPreview == null) {
                current.copy(mapPreviewMessage = message)
            } else {
                current.copy(livePreviewMessage = message)
            }
    }

    private fun maybeRefreshLiveMapPreview(status: ArSurveyStatus) {
        // Bails out when the schedule declines, which includes whenever the previous job is still
        // active.
        if (!livePreviewSchedule.shouldRequest(
                poseCount = status.poseCount,
                depthFrameCount = status.depthFrames,
                previewInFlight = livePreviewJob?.isActive == true,
            )
        ) {
            return
        }

        val requestSurveyId = status.surveyId
        // Snapshot of the generation at request time. cancelLiveMapPreview bumps
        // livePreviewGeneration, so any result or failure from before a cancel no longer matches
        // and is treated as stale.
        val requestGeneration = livePreviewGeneration
        // Pre-incremented, so the first attempt is cycle 1. Every event of one attempt shares this
        // id.
        val cycleId = ++livePreviewAttempt
        val startedAtMs = SystemClock.elapsedRealtime()
        setMapPreviewStatus(
            if (liveMapPreview == null) {
                "Building the first accurate on-device map…"
            } else {
                "Refreshing the on-device map…"
            },
        )
        // The Job is stored synchronously, so the next status update sees previewInFlight as true.
        livePreviewJob = viewModelScope.launch {
            try {
                recordMappingEventNow(
                    name = "live_preview_requested",
                    category = "lifecycle",
                    cycleId = cycleId,
                    metrics = currentMetrics(status, preview = null),
                )
                val snapshotStartedAt = SystemClock.elapsedRealtime()
                val archive = withContext(Dispatchers.IO) { livePreviewArchiveProvider() }
                if (archive == null) {
                    recordMappingEventNow(
                        name = "live_preview_discarded",
                        category = "lifecycle",
                        reason = "snapshot_not_ready",
                        cycleId = cycleId,
                        metrics = currentMetrics(
                            status = status,
                            totalMs = elapsedMsSince(startedAtMs),
                            preview = null,
                        ),
                    )
                    val notReady = "Collecting enough stable depth evidence…"
                    setMapPreviewStatus(notReady)
                    return@launch
                }

                // The schedule is advanced only once a snapshot exists. A null archive leaves it
                // untouched, so a later status update can try again.
                livePreviewSchedule.markRequested(archive.depthFrameCount)
                // From here on the archive file exists, and the finally block below deletes it on
                // success, discard, failure or cancel.
                try {
                    recordMappingEventNow(
                        name = "live_preview_snapshot_created",
                        category = "lifecycle",
                        cycleId = cycleId,
                        metrics = currentMetrics(
                            status = status,
                            archiveBytes = archive.file.length(),
                            totalMs = elapsedMsSince(snapshotStartedAt),
                            preview = null,
                        ),
                    )

                    recordMappingEventNow(
                        name = "live_preview_reconstruction_started",
                        category = "lifecycle",
                        cycleId = cycleId,
                        metrics = currentMetrics(
                            status = status,
                            archiveBytes = archive.file.length(),
                            preview = null,
                        ),
                    )
                    val reconstructionStartedAt = SystemClock.elapsedRealtime()
                    // Only one reconstruction runs at a time. A job from before a cancel can still
                    // be inside reconstruct when a newer job starts.
                    val preview = livePreviewReconstructionMutex.withLock {
                            onDeviceMapReconstructor.reconstruct(archive.file)
                        }
                    recordMappingEventNow(
                        name = "live_preview_reconstruction_succeeded",
                        category = "lifecycle",
                        cycleId = cycleId,
                        metrics = currentMetrics(
                            status = status,
                            archiveBytes = archive.file.length(),
                            totalMs = elapsedMsSince(reconstructionStartedAt),
                            preview = preview,
                        ),
                    )

                    // A finished preview is applied only while tracking and only if
                    // livePreviewDiscardCode finds no reason to drop it. A null code means apply.
                    val discardReason = if (phase != MappingPhase.TRACKING) {
                        "capture_not_tracking"
                    } else {
                        livePreviewDiscardCode(
                            requestSurveyId = requestSurveyId,
                            requestGeneration = requestGeneration,
                            currentSurveyId = arStatus.surveyId,
                            currentGeneration = livePreviewGeneration,
                            appliedDepthFrames = appliedPreviewDepthFrames,
                            preview = preview,
                        )
                    }
                    if (discardReason == null) {
                        val appliedGeometry = preview.geometry
                        liveMapPreview = preview
                        // Kept so the next result can be compared against what is already on
                        // screen, through appliedDepthFrames.
                        appliedPreviewDepthFrames = preview.report.depthFrames
                        floorOutline = appliedGeometry.floorOutline
                        walkableAreas = appliedGeometry.walkableAreas
                        obstacleOutlines = appliedGeometry.obstacleOutlines
                        uncertainOutlines = appliedGeometry.uncertainOutlines
                        val fragmentation = when {
                            // For example, 3 pieces gives " • map is in 3 pieces". A single piece
                            // adds nothing.
                            preview.report.puzzlePieces > 1 ->
                                " • map is in ${preview.report.puzzlePieces} pieces"
                            else -> ""
                        }
                        // For example, 40 frames used and 2 uncertain shapes give "On-device
                        // server map • 40 depth frames used • 2 areas need another pass".
                        setMapPreviewStatus(
                            "On-device server map • ${preview.report.depthFramesUsed} depth frames used" +
                                (if (preview.report.uncertainShapes > 0) {
                                    " • ${preview.report.uncertainShapes} areas need another pass"
                                } else {
                                    ""
                                }) + fragmentation,
                        )
                        // Evaluate capture coaching off the freshly applied preview:
                        // a new alert vibrates once and the banner is refreshed.
                        val nowMs = SystemClock.elapsedRealtime()
                        val alert = captureAlertMonitor.onPuzzlePieces(preview.report.puzzlePieces, nowMs)
                        // Vibration fires only when the monitor returns a new alert, but the
                        // banner is refreshed on every applied preview.
                        if (alert != null) vibrate(alert.vibration)
                        captureAlert = captureAlertMonitor.banner(nowMs)
                        recordMappingEventNow(
                            name = "live_preview_applied",
                            category = "lifecycle",
                            cycleId = cycleId,
                            metrics = currentMetrics(
                                status = arStatus,
                                archiveBytes = archive.file.length(),
                                totalMs = elapsedMsSince(startedAtMs),
                                preview = preview,
                            ),
                        )
                        // Offer the applied geometry as a progressive draft.
                        maybeUploadProgressiveDraft()
                    } else {
                        // Discard and apply events use the current arStatus, not the status at
                        // request time, so the metrics reflect the survey as it is now.
                        recordMappingEventNow(
                            name = "live_preview_discarded",
                            category = "lifecycle",
                            reason = discardReason,
                            cycleId = cycleId,
                            metrics = currentMetrics(
                                status = arStatus,
                                archiveBytes = archive.file.length(),
                                totalMs = elapsedMsSince(startedAtMs),
                                preview = preview,
                            ),
                        )
                    }
                } finally {
                    // Remove the snapshot archive even when the refresh is cancelled.
                    withContext(NonCancellable + Dispatchers.IO) { archive.file.delete() }
                }
            } catch (e: CancellationException) {
                // The coroutine is already cancelled, so the suspending log call needs
                // NonCancellable to run at all. The rethrow below keeps cancellation propagating
                // instead of reporting it as a failure.
                withContext(NonCancellable) {
                    recordMappingEventNow(
                        name = "live_preview_cancelled",
                        category = "lifecycle",
                        cycleId = cycleId,
                        metrics = currentMetrics(totalMs = elapsedMsSince(startedAtMs)),
                    )
                }
                throw e
            } catch (e: Exception) {
                // Failures are flushed immediately rather than batched.
                recordMappingEventNow(
                    name = "live_preview_failed",
                    category = "errors",
                    reason = livePreviewFailureCode(e),
                    cycleId = cycleId,
                    metrics = currentMetrics(totalMs = elapsedMsSince(startedAtMs)),
                    flush = true,
                )
                // A failure message is shown only for a request that is still current and while
                // tracking. Otherwise a stale failure could overwrite the status of a newer
                // capture.
                if (requestGeneration == livePreviewGeneration &&
                    phase == MappingPhase.TRACKING
                ) {
                    setMapPreviewStatus(
                        "Map preview is catching up; recording is still safe " +
                            "(${e.message ?: e.javaClass.simpleName})",
                    )
                }
            } finally {
                // Only the job of the current generation clears the field. After a cancel, a newer
                // job may already be stored here, and a finishing older job must not null it out.
                if (requestGeneration == livePreviewGeneration) {
                    livePreviewJob = null
                }
            }
        }
    }

}
