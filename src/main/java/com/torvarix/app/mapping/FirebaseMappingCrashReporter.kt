/*
 * Forwards mapping lifecycle events to Crashlytics as custom keys, log breadcrumbs and non-fatal
 * exceptions, but only when a Firebase app exists and configure has enabled reporting. configure
 * switches off automatic collection, then either flushes pending reports or clears the mapping
 * keys and deletes pending reports. record filters events through the two sets in the companion,
 * writes the keys, and for failure events records a synthetic exception and sends it at once.
 * clearContext resets the keys, and record calls it after a successful finalize.
 */
package com.torvarix.app.mapping

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics

class FirebaseMappingCrashReporter(context: Context) : MappingCrashReporter {
    /**
     * Null when no Firebase app is initialized, and every method then returns without doing
     * anything.
     */
    private val crashlytics =
        if (FirebaseApp.getApps(context).isEmpty()) null
        else FirebaseCrashlytics.getInstance()

    /**
     * Volatile so a value set by configure on one thread is seen by record on another; false until
     * configure enables it.
     */
    @Volatile private var enabled = false

    override fun configure(enabled: Boolean) {
        this.enabled = enabled && crashlytics != null
        // Automatic collection stays off, so reports leave the device only through the explicit
        // sendUnsentReports calls.
        crashlytics?.isCrashlyticsCollectionEnabled = false

        if (this.enabled) {
            crashlytics?.sendUnsentReports()
            return
        }

        clearContext()
        crashlytics?.deleteUnsentReports()
    }

    override fun record(event: MappingCrashEvent) {
        val crashlytics = crashlytics ?: return
        if (!enabled) {
            return
        }

        // Events in neither set are dropped; survey_capture_resume_failed is in both, so it
        // updates the context and is also reported.
        if (event.eventType !in CONTEXT_EVENTS && event.eventType !in NON_FATAL_EVENTS) {
            return
        }

        // True for every accepted event except finalize_succeeded.
        crashlytics.setCustomKey("mapping_active", event.eventType != "finalize_succeeded")
        crashlytics.setCustomKey("mapping_store_id", event.storeId)
        crashlytics.setCustomKey("mapping_survey_id", event.surveyId)
        crashlytics.setCustomKey("mapping_event", event.eventType)
        crashlytics.setCustomKey("mapping_error_code", event.errorCode)
        crashlytics.setCustomKey("mapping_http_status", event.httpStatus)
        crashlytics.setCustomKey("mapping_pose_count", event.metrics.poseCount)
        crashlytics.setCustomKey("mapping_depth_frames", event.metrics.depthFrames)
        crashlytics.log("mapping:${event.eventType}")

        if (event.eventType in NON_FATAL_EVENTS) {
            // A blank error code becomes "unknown" only in the exception message; the custom key
            // keeps the raw value.
            crashlytics.recordException(
                MappingNonFatalException(
                    eventType = event.eventType,
                    errorCode = event.errorCode.ifBlank { "unknown" },
                ),
            )
            crashlytics.sendUnsentReports()
        }

        if (event.eventType == "finalize_succeeded") {
            clearContext()
        }
    }

    override fun clearContext() {
        val crashlytics = crashlytics ?: return
        crashlytics.setCustomKey("mapping_active", false)
        crashlytics.setCustomKey("mapping_store_id", 0L)
        crashlytics.setCustomKey("mapping_survey_id", "")
        crashlytics.setCustomKey("mapping_event", "")
        crashlytics.setCustomKey("mapping_error_code", "")
        crashlytics.setCustomKey("mapping_http_status", 0)
    }

    /**
     * The message reads like "mapping:finalize_failed:unknown".
     */
    private class MappingNonFatalException(
        eventType: String,
        errorCode: String,
    ) : RuntimeException("mapping:$eventType:$errorCode")

    private companion object {
        val CONTEXT_EVENTS = setOf(
            "survey_started",
            "survey_capture_interrupted",
            "survey_capture_resumed",
            "survey_capture_resume_failed",
            "survey_finished_capture",
            "tracking_interrupted",
            "tracking_reason_changed",
            "live_preview_requested",
            "live_preview_applied",
            "finalize_started",
            "evidence_upload_started",
            "fallback_confirmed",
            "finalize_succeeded",
        )

        val NON_FATAL_EVENTS = setOf(
            "handled_mapping_error",
            "survey_capture_resume_failed",
            "live_preview_failed",
            "evidence_package_failed",
            "evidence_upload_failed",
            "finalize_failed",
        )
    }
}
