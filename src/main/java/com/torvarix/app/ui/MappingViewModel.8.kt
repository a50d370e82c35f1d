package com.torvarix.app.ui

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.ApiException
import com.torvarix.app.mapping.MappingTelemetry
import kotlinx.coroutines.launch

class MappingViewModel(
    application: Application,
    private val session: SessionManager,
    private val telemetry: MappingTelemetry,
) : AndroidViewModel(application) {
    /** Counts finalize attempts; each attempt's number tags its telemetry events. */
    private var finalizeAttempt = 0

    // Uploads the completed AR draft together with its evidence and records the outcome.
    private fun finalizeARCoreDraft() {
        val request = draftRequest(complete = true)
        // With no complete draft request, it returns to review without starting an attempt or
        // recording telemetry.
        if (request == null) {
            setPhase(MappingPhase.REVIEW)
            setMessage("The automatic map is not ready to upload.")
            return
        }
        // Checked before the counter increments, so a sign-in pause uses no attempt number and
        // records no telemetry.
        val token = session.token
        if (token == null) {
            setPhase(MappingPhase.REVIEW)
            setEvidenceUploadFailed(false)
            setMessage("Sign in with the mapper account again, then retry the evidence upload.")
            setLiveSyncStatus("Final upload paused for sign-in")
            return
        }
        // Clears any earlier fallback offer before retrying; SIGN_IN and CONFLICT failures leave
        // it cleared.
        setEvidenceUploadFailed(false)
        finalizeAttempt++
        val finalizeIdentity = finalizeAttempt
        // elapsedRealtime is monotonic, so the measured duration is unaffected by wall-clock
        // changes.
        val startedNanos = SystemClock.elapsedRealtime()
        recordMappingEvent("finalize_started", "lifecycle", attempt = finalizeIdentity, metrics = currentMetrics())
        viewModelScope.launch {
            try {
                val saved = finalizeWithEvidence(request, token, finalizeIdentity)
                setSavedMap(saved)
                recordMappingEventNow("finalize_succeeded", "lifecycle", attempt = finalizeIdentity, metrics = currentMetrics(elapsedMs = elapsedMsSince(startedNanos)), success = true)
                setPhase(MappingPhase.SAVED)
                setLiveSyncStatus("Map saved for admin review")
            } catch (error: ApiException) {
                setPhase(MappingPhase.REVIEW)
                val (failureReason, failureStatus) = telemetryFailure(error)
                recordMappingEventNow("evidence_upload_failed", "errors", failureReason, failureStatus, finalizeIdentity, currentMetrics(elapsedMs = elapsedMsSince(startedNanos)))
                recordMappingEventNow("finalize_failed", "errors", failureReason, failureStatus, finalizeIdentity, currentMetrics(elapsedMs = elapsedMsSince(startedNanos)))
                when (evidenceFailureAction(error)) {
                    EvidenceFailureAction.SIGN_IN -> {
                        setMessage("The mapper sign-in was rejected. Sign in again, then retry — the recording is kept on this phone.")
                        setLiveSyncStatus("Final upload paused for sign-in")
                    }
                    EvidenceFailureAction.CONFLICT -> {
                        setMessage("The server already finalized this draft, so new evidence cannot be attached. Start a fresh survey if evidence is required.")
                        setLiveSyncStatus("Draft is already finalized")
                    }
                    EvidenceFailureAction.OFFER_FALLBACK -> {
                        // Only this branch offers Submit without evidence; a rejected sign-in or
                        // an already-finalized draft cannot be fixed by it.
                        setEvidenceUploadFailed(true)
                        recordMappingEventNow("fallback_offered", "errors", failureReason, failureStatus, finalizeIdentity, currentMetrics(elapsedMs = elapsedMsSince(startedNanos)))
                        setMessage("Evidence upload failed — the map was not submitted. Check the connection and retry, or choose Submit without evidence.")
                        setLiveSyncStatus("Evidence upload needs retry")
                    }
                }
                telemetry.flush(token)
            } catch (error: Exception) {
                setPhase(MappingPhase.REVIEW)
                setEvidenceUploadFailed(true)
                // Packaging failures and everything else share one path and differ only in the
                // telemetry reason and code.
                val packaging = error is EvidencePackagingException
                val reason = if (packaging) "evidence_package_failed" else "evidence_upload_failed"
                val code = if (packaging) "package_failed" else "network_error"
                recordMappingEventNow(reason, "errors", code, attempt = finalizeIdentity, metrics = currentMetrics(elapsedMs = elapsedMsSince(startedNanos)))
                recordMappingEventNow("finalize_failed", "errors", code, attempt = finalizeIdentity, metrics = currentMetrics(elapsedMs = elapsedMsSince(startedNanos)))
                recordMappingEventNow("fallback_offered", "errors", code, attempt = finalizeIdentity, metrics = currentMetrics(elapsedMs = elapsedMsSince(startedNanos)), success = true)
                setMessage("Evidence packaging or upload failed — the map was not submitted. Retry, or choose Submit without evidence.")
                setLiveSyncStatus("Evidence upload needs retry")
            }
        }
    }

}
