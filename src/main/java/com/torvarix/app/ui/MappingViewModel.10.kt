package com.torvarix.app.ui

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.ApiException
import com.torvarix.app.data.MappingEventMetrics
import com.torvarix.app.mapping.ArCoreSurveyEngine
import com.torvarix.app.mapping.ArSurveyStatus
import com.torvarix.app.mapping.LiveMapPreview
import com.torvarix.app.mapping.MappingTelemetry
import com.torvarix.app.mapping.MappingTracker
import com.torvarix.app.mapping.trackingInterruptionCode
import java.io.IOException
import kotlinx.coroutines.launch

class MappingViewModel(application: Application) : AndroidViewModel(application) {
    private val session = SessionManager(application)
    private var trackingInterruptionReasonCode: String = ""
    private var trackingInterruptedAtMs: Long? = null
    private val tracker = MappingTracker(application)

    private val telemetry = MappingTelemetry(session.baseUrl, session::clearToken)
    internal val arEngine = ArCoreSurveyEngine(
        activity = application,
        onStatus = { publishStatus(it) },
        onLocalSample = { queueEvidenceSample(it) },
    )

    private fun recordTrackingInterrupted(status: ArSurveyStatus = arStatus) {
        // Without a survey id no interruption state is kept, so a later recovery emits nothing.
        if (status.surveyId.isBlank()) return
        val reasonCode = trackingInterruptionCode(status)
        // Only the first interruption records a start time and emits "tracking_interrupted";
        // repeat calls with the same reason are ignored until recovery resets the state.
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

    private fun recordTrackingRecovered(status: ArSurveyStatus) {
        // Recovery without a recorded interruption is a no-op; state is cleared before the event
        // so a second recovery call emits nothing.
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

    private fun recordMappingEvent(
        eventType: String,
        telemetryClass: String,
        errorCode: String = "",
        httpStatus: Int = 0,
        attempt: Int = 0,
        metrics: MappingEventMetrics = currentMetrics(),
        flush: Boolean = false,
    ) {
        // Metrics are captured when this is called, but store, survey id and token are read only
        // when the coroutine runs.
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

    private suspend fun recordMappingEventNow(
        eventType: String,
        telemetryClass: String,
        errorCode: String = "",
        httpStatus: Int = 0,
        attempt: Int = 0,
        metrics: MappingEventMetrics = currentMetrics(),
        flush: Boolean = false,
    ) {
        // Events are dropped silently when no store is selected, the survey id is blank or there
        // is no token, even when no flush was requested.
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

    private fun currentMetrics(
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
     * Clamped so a start time later than now yields 0, e.g. start 5000, now 4800 gives 0, not
     * -200.
     */
    fun elapsedMsSince(startedAtMs: Long): Long =
        (SystemClock.elapsedRealtime() - startedAtMs).coerceAtLeast(0L)

    private fun livePreviewFailureCode(error: Throwable): String = when (error) {
        is IOException -> "preview_io_failed"
        is IllegalArgumentException -> "preview_invalid_evidence"
        is IllegalStateException -> "preview_invalid_state"
        else -> "preview_reconstruction_failed"
    }

    private fun telemetryFailure(error: Throwable): Pair<String, Int> {
        // Anything but an ApiException gives status 0 and maps to "network_error"; e.g. 404 gives
        // "http_error", 502 gives "server_error".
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

    override fun onCleared() {
        cancelLivePreviewWork(resetSchedule = true)
        tracker.pause()
        arEngine.finish()
        super.onCleared()
    }

    companion object
}
