package com.torvarix.app.ui

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvarix.app.mapping.LivePreviewSchedule
import kotlinx.coroutines.launch

class MappingViewModel(
    application: Application,
    private val livePreviewSchedule: LivePreviewSchedule = LivePreviewSchedule(),
) : AndroidViewModel(application) {

    private var livePreviewGeneration = 0L
    private var livePreviewJob: kotlinx.coroutines.Job? = null
    private var appliedPreviewDepthFrames = 0
    private var lastDraftUploadAtMs = 0L

    private fun cancelLivePreviewWork(resetSchedule: Boolean) {
        // The generation changes on every cancel, so any generation value read before this call no
        // longer matches afterwards.
        livePreviewGeneration += 1L
        livePreviewJob?.cancel()
        livePreviewJob = null
        if (resetSchedule) {
            // The schedule and the applied depth-frame count are cleared together so they stay in
            // step.
            livePreviewSchedule.reset()
            appliedPreviewDepthFrames = 0
        }
    }

    private fun maybeUploadProgressiveDraft() {
        val preview = liveMapPreview ?: return
        val geometry = preview.geometry ?: return
        // A draft needs at least a three-point outline, two nodes and one edge.
        if (geometry.floorOutline.size < 3 || geometry.nodes.size < 2 || geometry.edges.isEmpty()) {
            return
        }
        // Wall-clock time: if the clock moves backwards, the difference goes negative and uploads
        // pause until it catches up.
        val now = System.currentTimeMillis()
        // Upload a progressive draft at most once every ten seconds.
        if (now - lastDraftUploadAtMs < 10_000L) {
            return
        }
        val payload = draftRequest(complete = false) ?: return
        // Stamped only after a payload exists, so a missing draft doesn't start the wait. A failed
        // upload still waits the full ten seconds.
        lastDraftUploadAtMs = now
        // Captured once so every event from this upload reports the same attempt, even if a later
        // upload starts first.
        val uploadAttempt = ++draftSyncAttempt
        val uploadStartedAtMs = SystemClock.elapsedRealtime()
        recordMappingEvent(
            eventType = "draft_sync_started",
            telemetryClass = "lifecycle",
            attempt = uploadAttempt,
            metrics = currentMetrics(),
        )
        setLiveSyncStatus("Sending live map preview…")
        viewModelScope.launch {
            runCatching { syncDraft(payload) }
                .onSuccess {
                    // Must be read before the count is reset below.
                    val wasRecoveringFromFailure = draftSyncFailureCount > 0
                    if (wasRecoveringFromFailure) {
                        recordMappingEventNow(
                            eventType = "draft_sync_recovered",
                            telemetryClass = "lifecycle",
                            attempt = uploadAttempt,
                            metrics = currentMetrics(
                                failureCount = draftSyncFailureCount,
                                elapsedMs = elapsedMsSince(uploadStartedAtMs),
                            ),
                        )
                    }
                    draftSyncFailureCount = 0
                    recordMappingEventNow(
                        eventType = "draft_sync_succeeded",
                        telemetryClass = "lifecycle",
                        attempt = uploadAttempt,
                        metrics = currentMetrics(elapsedMs = elapsedMsSince(uploadStartedAtMs)),
                        flush = true,
                    )
                    // The status is only changed while tracking, so a late result cannot overwrite
                    // the status of another phase.
                    if (phase == MappingPhase.TRACKING) {
                        setLiveSyncStatus("Live on admin • ${walkableAreas.size} floor areas • ${obstacleOutlines.size} obstacles")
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
                            failureCount = draftSyncFailureCount,
                            elapsedMs = elapsedMsSince(uploadStartedAtMs),
                        ),
                        flush = true,
                    )
                    if (phase == MappingPhase.TRACKING) {
                        setLiveSyncStatus("Admin sync delayed; retrying automatically")
                    }
                }
        }
    }

    private var draftSyncAttempt = 0
    private var draftSyncFailureCount = 0

    companion object
}
