/*
 * Logs a lifecycle telemetry event when a requested live preview is dropped because the capture
 * state changed.
 */
package com.torvarix.app.ui

/** Records that a requested live preview was discarded. */
internal suspend fun MappingViewModel.recordDiscardedLivePreview(
  attempt: Int,
  requestedAtMs: Long,
) {
  // Duration is measured from the original request time.
  recordMappingEventNow(
    eventType = "live_preview_discarded",
    telemetryClass = "lifecycle",
    errorCode = "capture_state_changed",
    attempt = attempt,
    metrics =
      currentMetrics(
        durationMs = elapsedMsSince(requestedAtMs),
      ),
  )
}
