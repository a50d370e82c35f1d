package com.torvarix.app.ui

/** Records that a requested live preview was discarded. */
internal suspend fun MappingViewModel.recordDiscardedLivePreview(
  attempt: Int,
  requestedAtMs: Long,
) {
  // Latency spans from the preview request until it was discarded.
  recordMappingEventNow(
    actionName = "live_preview_discarded",
    subjectType = "lifecycle",
    eventType = "capture_state_changed",
    captureAttempt = attempt,
    metrics =
      currentMetrics(
        latencyMs = elapsedMsSince(requestedAtMs),
      ),
  )
}
