/*
 * Collects mapping events into a file-backed queue under filesDir and uploads them in batches, as
 * allowed by an observability configuration fetched from the server. The configuration is held in
 * one volatile field, is read by every method and starts as PILOT_DEFAULT until refresh succeeds.
 * Each recorded event goes to the crash reporter first, and is queued only if the current policy
 * allows it. Flushes run one at a time under a mutex.
 */
package com.torvarix.app.mapping

import android.os.Build
import com.torvarix.app.data.MappingClientEvent
import com.torvarix.app.data.MappingEventMetrics
import com.torvarix.app.data.MappingObservabilityConfig
import com.torvarix.app.data.StoreMapsApi
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MappingTelemetry(
    filesDir: File,
    private val api: StoreMapsApi = StoreMapsApi(),
    private val appVersion: String = "0.0.25",
    private val osVersion: String = Build.VERSION.RELEASE,
    private val crashReporter: MappingCrashReporter = NoOpMappingCrashReporter,
) {
    private val queue = MappingEventQueue(filesDir)
    private val flushMutex = Mutex()
    /**
     * Volatile because refresh writes this on an IO thread while record, flush and
     * crashReportingEnabled may read it from other threads.
     */
    @Volatile private var configuration = PILOT_DEFAULT

    suspend fun refresh(authToken: String) = withContext(Dispatchers.IO) {
        // A failed fetch keeps the previous configuration, and the flush below still runs with it.
        val fetched = runCatching { api.mappingObservabilityConfig(authToken) }.getOrNull()
        if (fetched != null) {
            configuration = fetched
            runCatching {
                crashReporter.configure(fetched.enabled && fetched.crashReportingEnabled)
            }
            // Dropping queued events here keeps events recorded under an earlier configuration
            // from being uploaded later.
            if (!fetched.enabled || fetched.level == "off") {
                runCatching { queue.clear() }
            }
        }
        flush(authToken)
    }

    suspend fun record(
        storeId: Long,
        surveyId: String,
        captureMethod: String,
        eventType: String,
        telemetryClass: String,
        errorCode: String = "",
        httpStatus: Int = 0,
        attempt: Int = 0,
        metrics: MappingEventMetrics = MappingEventMetrics(),
    ): Unit = withContext(Dispatchers.IO) {
        // Any failure is swallowed so recording never throws; if the crash reporter throws, the
        // event is also not queued.
        runCatching {
            crashReporter.record(
                MappingCrashEvent(
                    storeId = storeId,
                    surveyId = surveyId,
                    eventType = eventType,
                    errorCode = errorCode,
                    httpStatus = httpStatus,
                    metrics = metrics,
                )
            )
            // The policy is rebuilt from the current configuration on each call, so a refresh
            // applies from the next record onward.
            val policy = MappingTelemetryPolicy(configuration.enabled, configuration.level, configuration.samplePercent)
            if (policy.allows(telemetryClass, surveyId)) {
                // App and OS versions are cut to 40 and 80 characters.
                val event = MappingClientEvent(
                    eventId = "android:${UUID.randomUUID()}",
                    eventType = eventType,
                    appVersion = appVersion.take(40),
                    osVersion = osVersion.take(80),
                    errorCode = errorCode,
                    httpStatus = httpStatus,
                    attempt = attempt,
                    metrics = metrics,
                    occurredAt = Instant.now().toString(),
                )
                queue.append(QueuedMappingEvent(storeId, surveyId, captureMethod, telemetryClass, event))
            }
        }
    }

    suspend fun flush(authToken: String): Unit = withContext(Dispatchers.IO) {
        // Returning early leaves queued events on disk for a later flush.
        if (!configuration.enabled || configuration.level == "off") return@withContext
        runCatching {
            flushMutex.withLock {
                // Upload batches until the queue is empty or an upload fails.
                while (true) {
                    // The batch size is clamped, so a configured 0 becomes 1 and 200 becomes 50.
                    val batch = queue.nextBatch(configuration.maxBatchSize.coerceIn(1, 50))
                    if (batch.isEmpty()) return@withContext
                    val result = runCatching {
                        // The whole batch is sent with the first event's store, survey and capture
                        // method.
                        val first = batch.first()
                        api.uploadMappingEvents(
                            storeId = first.storeId,
                            surveyId = first.surveyId,
                            captureMethod = first.captureMethod,
                            events = batch.map { it.event },
                            authToken = authToken,
                        )
                    }
                    // On failure the batch stays queued and the loop stops, so the same events are
                    // retried on the next flush.
                    if (result.isFailure) return@withContext
                    queue.remove(batch.map { it.event.eventId }.toSet())
                }
            }
        }
    }

    fun crashReportingEnabled(): Boolean = configuration.crashReportingEnabled

    fun clearCrashContext() {
        runCatching { crashReporter.clearContext() }
    }

    /**
     * Until a refresh succeeds, lifecycle-level events are sampled at 100 percent and crash
     * reporting is off.
     */
    private companion object {
        val PILOT_DEFAULT = MappingObservabilityConfig(
            enabled = true,
            level = "lifecycle",
            samplePercent = 100,
            crashReportingEnabled = false,
            maxBatchSize = 50,
        )
    }
}
