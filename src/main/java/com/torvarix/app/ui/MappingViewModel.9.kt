package com.torvarix.app.ui

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.StoreMapRecord
import com.torvarix.app.data.StoreMapsApi
import com.torvarix.app.data.UpsertStoreMapDraftRequest
import com.torvarix.app.mapping.ArCoreSurveyEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class MappingViewModel(
    application: Application,
    private val session: SessionManager,
    private val arEngine: ArCoreSurveyEngine,
    private val draftUploadMutex: Mutex = Mutex(),
) : AndroidViewModel(application) {
    private val api = StoreMapsApi()

    private suspend fun finalizeWithEvidence(
        request: UpsertStoreMapDraftRequest,
        token: String,
        attempt: Int
    ): StoreMapRecord {
        // Throws before any event is recorded if no store is selected.
        val storeId = checkNotNull(selectedStoreId)
        val cacheDir = getApplication<Application>().cacheDir
        // elapsedRealtime is monotonic, so durations stay valid if the wall clock changes.
        val packageStartedAt = SystemClock.elapsedRealtime()
        recordMappingEventNow(
            eventType = "evidence_package_started",
            eventSource = "lifecycle",
            attempt = attempt,
            metrics = currentMetrics(),
        )
        // A failure here, including a null archive, is rethrown as EvidencePackagingException,
        // while upload failures below propagate unwrapped, so callers can tell the two apart.
        val evidenceFile = try {
            withContext(Dispatchers.IO) {
                arEngine.exportEvidenceZip(cacheDir)
                    ?: error("Evidence archive was not created.")
            }
        } catch (error: Exception) {
            throw EvidencePackagingException(error)
        }
        // The finally block deletes the archive whether the upload succeeds or throws; if
        // packaging failed, no file exists and this block is never entered.
        try {
            recordMappingEventNow(
                eventType = "evidence_packaged",
                eventSource = "lifecycle",
                attempt = attempt,
                metrics = currentMetrics(
                    evidenceBytesSelected = evidenceFile.length(),
                    elapsedMs = elapsedMsSince(packageStartedAt),
                ),
            )
            val uploadStartedAt = SystemClock.elapsedRealtime()
            recordMappingEventNow(
                eventType = "evidence_upload_started",
                eventSource = "lifecycle",
                attempt = attempt,
                metrics = currentMetrics(evidenceBytesSelected = evidenceFile.length()),
            )
            liveSyncStatus = "Uploading survey evidence for reconstruction…"
            // The same mutex guards syncDraft, so a draft update and the evidence upload never run
            // at the same time, and the finalize waits for any update already in flight.
            val record = draftUploadMutex.withLock {
                api.finalizeDraftWithEvidence(
                    storeId,
                    arStatus.surveyId,
                    request.floor,
                    evidenceFile,
                    token,
                )
            }
            recordMappingEventNow(
                eventType = "evidence_upload_succeeded",
                eventSource = "lifecycle",
                attempt = attempt,
                metrics = currentMetrics(
                    evidenceBytesSelected = evidenceFile.length(),
                    elapsedMs = elapsedMsSince(uploadStartedAt),
                ),
            )
            return record
        } finally {
            // The packaged archive is only needed for the upload.
            withContext(Dispatchers.IO) { evidenceFile.delete() }
        }
    }

    private fun draftRequest(complete: Boolean): UpsertStoreMapDraftRequest? =
        liveMapPreview?.geometry
            ?.takeIf {
                // Returns null unless the survey id is set, the outline has at least three points,
                // and there are at least two nodes and one edge.
                arStatus.surveyId.isNotBlank() &&
                    it.floorOutline.size >= 3 &&
                    it.nodes.size >= 2 &&
                    it.edges.isNotEmpty()
            }
            ?.let { geometry ->
                UpsertStoreMapDraftRequest(
                    floor = floor.trim(),
                    geometry = geometry,
                    complete = complete,
                )
            }

    private suspend fun syncDraft(
        request: UpsertStoreMapDraftRequest,
    ): StoreMapRecord = draftUploadMutex.withLock {
        val storeId = checkNotNull(selectedStoreId)
        // The token is read inside the lock, so each update uses the token current when it runs.
        val token = checkNotNull(session.token) { "Sign in with the mapper account again." }
        api.updateDraft(storeId, arStatus.surveyId, request, token)
    }
}
