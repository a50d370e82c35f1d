package com.torvarix.app.ui

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.ApiException
import com.torvarix.app.data.CreateStoreMapRequest
import com.torvarix.app.data.StoreMapGeometry
import com.torvarix.app.data.StoreMapsApi
import com.torvarix.app.mapping.MappingTracker
import kotlinx.coroutines.launch

class MappingViewModel(application: Application) : AndroidViewModel(application) {
  private val api = StoreMapsApi()
  private lateinit var session: SessionManager
  private lateinit var tracker: MappingTracker

  private var finalizeAttempt: Int = 0

  /**
   * Only acts from REVIEW. Setting UPLOADING before the launch makes repeat taps return early
   * until the request ends.
   */
  fun upload() {
    val storeId = selectedStoreId ?: return
    if (phase != MappingPhase.REVIEW) return

    // ARCore maps go through the draft finalize flow rather than createMap.
    if (mode == MappingMode.ARCORE) {
      phase = MappingPhase.UPLOADING
      liveSyncStatus = "Retrying final map upload…"
      finalizeARCoreDraft()
      return
    }

    phase = MappingPhase.UPLOADING
    message = null

    val body = CreateStoreMapRequest(
      floor = floor.trim(), source = if (mode == MappingMode.ARCORE) "arcore_admin" else "pdr_manual",
      geometry = StoreMapGeometry(nodes = nodes, edges = edges),
    )
    viewModelScope.launch {
      try {
        val saved = api.createMap(storeId, body, session.token)
        savedMap = saved
        phase = MappingPhase.SAVED
      } catch (e: ApiException) {
        // Both failure paths return to REVIEW so the user can retry.
        phase = MappingPhase.REVIEW
        message = e.message ?: "Upload failed."
      } catch (e: Exception) {
        phase = MappingPhase.REVIEW
        message = "Upload failed: ${e.message ?: e.javaClass.simpleName}"
      }
    }
  }

  fun submitWithoutEvidence() {
    // Offered only after an ARCore evidence upload has failed during review.
    if (phase != MappingPhase.REVIEW || mode != MappingMode.ARCORE || !evidenceUploadFailed) return
    val request = draftRequest(complete = true) ?: return
    // Checked before leaving REVIEW, so a missing token keeps the screen retryable.
    if (session.token == null) {
      message = "Sign in with the mapper account again, then retry."
      return
    }
    phase = MappingPhase.UPLOADING
    message = null
    liveSyncStatus = "Submitting phone preview without reconstruction evidence…"
    // Each attempt gets a new number that tags its telemetry events. The first attempt is 1.
    val attempt = ++finalizeAttempt
      // elapsedRealtime is monotonic, so the measured duration ignores wall-clock changes.
      val finalizeStartElapsed = SystemClock.elapsedRealtime()
    viewModelScope.launch {
      try {
          // Start events pass flush = false. Only the final success or failure event passes flush
          // = true.
          recordMappingEventNow("finalize_started", "lifecycle", "evidence_bypassed", attempt = attempt, metrics = currentMetrics(), flush = false)
          recordMappingEventNow("fallback_confirmed", "errors", "evidence_bypassed", attempt = attempt, metrics = currentMetrics(), flush = false)
        val saved = syncDraft(request)
        savedMap = saved
          recordMappingEventNow("finalize_succeeded", "lifecycle", "evidence_bypassed", attempt = attempt, metrics = currentMetrics(finalizeDurationMs = elapsedMsSince(finalizeStartElapsed)), flush = true)
        // Cleared only on success, so this path stays available after a failed attempt.
        evidenceUploadFailed = false
        phase = MappingPhase.SAVED
        liveSyncStatus = "Map saved without evidence for admin review"
      } catch (e: ApiException) {
          val failure = telemetryFailure(e)
          recordMappingEventNow("finalize_failed", "errors", failure.first, failure.second, attempt, currentMetrics(finalizeDurationMs = elapsedMsSince(finalizeStartElapsed)), flush = true)
        phase = MappingPhase.REVIEW
        message = e.message ?: "Upload failed."
        liveSyncStatus = "Final upload needs retry"
      } catch (e: Exception) {
          recordMappingEventNow("finalize_failed", "errors", "network_error", attempt = attempt, metrics = currentMetrics(finalizeDurationMs = elapsedMsSince(finalizeStartElapsed)), flush = true)
        phase = MappingPhase.REVIEW
        message = "Upload failed: ${e.message ?: e.javaClass.simpleName}"
        liveSyncStatus = "Final upload needs retry"
      }
    }
  }

  fun simulateStep() {
    if (mode != MappingMode.PDR) return
    // A step taken in ERROR switches back to TRACKING before the simulated step runs.
    if (phase != MappingPhase.TRACKING && phase != MappingPhase.ERROR) return
    if (phase == MappingPhase.ERROR) phase = MappingPhase.TRACKING
    tracker.simulateStep()
  }
}
