/*
 * Drives the runner's fulfillment screen. It loads the runner profile, the batch list and one
 * observed batch from the fulfillment API, holds them as Compose state, and sends presence and
 * batch commands. Top-level helpers decide whether a shift is open, whether a heartbeat or batch
 * lease has expired, which batch actions are allowed, and how a 409 conflict on a presence command
 * is resolved. Commands go through runCommand, which drops new calls while busy is set, and
 * through withBatch, which supplies the token and current batch. Each write sends an
 * IdempotencyKeyStore key built from the action, ids and expected versions, and completes that key
 * once the server accepts the command. A counted polling loop reloads state and waits
 * pollingDelayMillis between rounds.
 */
package com.torvarix.app.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.ApiException
import com.torvarix.app.data.FulfillmentApi
import com.torvarix.app.data.PickBatchItemRecord
import com.torvarix.app.data.PickBatchRecord
import com.torvarix.app.data.RunnerPresenceRecord
import com.torvarix.app.data.RunnerPresenceRequest
import com.torvarix.app.data.RunnerProfileRecord
import com.torvarix.app.data.ScanBatchItemRequest
import com.torvarix.app.data.UnavailableBatchItemRequest
import com.torvarix.app.fulfillment.IdempotencyKeyStore
import com.torvarix.app.fulfillment.commandFingerprint
import java.time.Instant
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Statuses that mean the shift is closed. Any other status at the matching store counts as an open
 * shift.
 */
private val runnerClosedShiftStatuses = setOf("off_shift", "checked_out", "expired")

/**
 * Needs a presence, the same store and a status outside the closed set. For example, a presence at
 * store 7 with status "checked_out" is closed for storeId 7, and any presence at store 7 is closed
 * for storeId 8.
 */
fun isRunnerShiftOpen(presence: RunnerPresenceRecord?, storeId: Long): Boolean =
    presence != null && presence.storeId == storeId && !runnerClosedShiftStatuses.contains(presence.status)

/**
 * Used after a 409 and a profile reload. A check-in already took effect if an open, unexpired
 * shift exists at that store. A check-out already took effect once no open shift remains there.
 * Otherwise the command is retried, and an unknown action rethrows the conflict.
 */
internal fun presenceConflictOutcome(
    action: String,
    storeId: Long,
    current: RunnerPresenceRecord?,
    now: Instant = Instant.now(),
): PresenceConflictOutcome = when (action) {
    "check_in" -> if (isRunnerShiftOpen(current, storeId) && !isRunnerPresenceExpired(current, now)) {
        PresenceConflictOutcome.AlreadyApplied
    } else {
        PresenceConflictOutcome.Retry
    }
    "check_out" -> if (isRunnerShiftOpen(current, storeId)) {
        // A shift that is still open means the check-out was not applied, so it is retried with
        // the server's newer version.
        PresenceConflictOutcome.Retry
    } else {
        PresenceConflictOutcome.AlreadyApplied
    }
    else -> PresenceConflictOutcome.Surface
}

/**
 * Joins presence version, presence status, batch id and batch version, using -1 or "" when a part
 * is missing. For example, no profile and no batch gives "-1::-1:-1". Equal stamps mean nothing a
 * conflict depended on has changed.
 */
fun runnerStateStamp(profile: RunnerProfileRecord?, batch: PickBatchRecord?): String =
    listOf(
        profile?.presence?.version ?: -1,
        profile?.presence?.status.orEmpty(),
        batch?.id ?: -1L,
        batch?.version ?: -1,
    ).joinToString(":")

/**
 * With no presence yet, a check-in expects version 0.
 */
fun runnerCheckInExpectedVersion(profile: RunnerProfileRecord?): Int =
    profile?.presence?.version ?: 0

/**
 * The five flags follow the status: offered allows accepting, accepted allows starting, and active
 * allows picking. Finishing needs an active batch with at least one item and no item pending or
 * in_progress. Handoff needs an active batch with some order that is handoff_ready. An expired
 * batch turns every flag off.
 */
internal fun runnerBatchActions(batch: PickBatchRecord, now: Instant = Instant.now()): RunnerBatchActions {
    val expired = isRunnerBatchExpired(batch, now)
    return RunnerBatchActions(
        !expired && batch.status == "offered",
        !expired && batch.status == "accepted",
        !expired && batch.status == "active",
        !expired && batch.status == "active" && batch.items.isNotEmpty() &&
            batch.items.none { setOf("pending", "in_progress").contains(it.status) },
        !expired && batch.status == "active" &&
            batch.orders.any { it.status == "handoff_ready" },
    )
}

fun isRunnerPresenceExpired(presence: RunnerPresenceRecord?, now: Instant = Instant.now()): Boolean {
    if (presence == null) return false
    // A timestamp that fails to parse counts as not expired.
    val expires = runCatching { Instant.parse(presence.heartbeatExpiresAt) }.getOrNull() ?: return false
    // An expiry exactly equal to now already counts as expired.
    return !expires.isAfter(now)
}

fun isRunnerBatchExpired(batch: PickBatchRecord, now: Instant = Instant.now()): Boolean {
    if (batch.status == "expired") return true
    // Only offered and accepted batches carry a lease; other statuses never expire by time.
    if (batch.status !in setOf("offered", "accepted")) return false
    val expires = runCatching { Instant.parse(batch.leaseExpiresAt) }.getOrNull() ?: return false
    return !expires.isAfter(now)
}

class RunnerFulfillmentViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The base poll interval is 6 s, and status 409 marks a version conflict.
     */
    private companion object { const val POLL_INTERVAL_MS = 6_000L; const val CONFLICT_STATUS = 409 }
    internal val api = FulfillmentApi()
    private val session = SessionManager(app)
    internal val commandKeys = IdempotencyKeyStore(app, "runner")
    private var pollingJob: Job? = null
    /**
     * Counts beginPolling calls not yet matched by endPolling. The loop is cancelled when this
     * count reaches zero.
     */
    private var pollingOwners = 0
    // Batch the screen is observing; refreshes reload it and its load error is tracked separately.
    private var requestedBatchId: Long? = null
    /**
     * Id of the batch whose load failure is currently in error, so that a later successful load of
     * the same batch can clear it.
     */
    private var batchLoadErrorId: Long? = null
    /**
     * Holds the runnerStateStamp taken when a conflict error was shown. retireStaleConflict clears
     * the error once the stamp differs.
     */
    private var conflictStamp: String? = null
    var profile by mutableStateOf<RunnerProfileRecord?>(null); private set
    var batches by mutableStateOf<List<PickBatchRecord>>(emptyList()); internal set
    var activeBatch by mutableStateOf<PickBatchRecord?>(null); internal set
    var loading by mutableStateOf(false); private set
    var busy by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var message by mutableStateOf<String?>(null); internal set

    private val ApiException.isConflict get() = status == CONFLICT_STATUS

    fun onSessionChanged(hasRunnerAccess: Boolean) {
        // Without a token or without runner access, all screen state is reset. Polling is also
        // stopped and its owner count zeroed.
        if (session.token != null && hasRunnerAccess) refresh() else {
            profile = null; batches = emptyList(); activeBatch = null; requestedBatchId = null
            batchLoadErrorId = null; pollingJob?.cancel(); pollingJob = null; pollingOwners = 0
            loading = false; clearError(); message = null
        }
    }

    fun refresh(silent: Boolean = false) {
        val token = session.token ?: return
        viewModelScope.launch {
            if (!silent) loading = true
            clearError()
            try {
                // getOrThrow turns a failed Result into an exception so the catch block can show
                // it.
                refreshNow(token).getOrThrow()
            } catch (failure: Throwable) {
                // Cancellation is rethrown so that a cancelled scope stops quietly instead of
                // showing an error.
                if (failure is CancellationException) throw failure
                showError(failure.message ?: "Unable to refresh runner fulfillment")
            } finally { loading = false }
        }
    }

    private suspend fun refreshNow(token: String): Result<Unit> {
        return runCatching {
            // Profile and batches are assigned before the batch reload, so a failure in that
            // reload still keeps the new profile and list.
            profile = api.runnerProfile(token); batches = api.runnerBatches(token)
            // Reload the observed batch, or else the one already shown.
            (requestedBatchId ?: activeBatch?.id)?.let { batchId ->
                val loaded = api.runnerBatch(token, batchId)
                // A reload that finishes after the screen moved to another batch is dropped.
                if (requestedBatchId != null && requestedBatchId != batchId) return@let
                activeBatch = loaded
                // Clears only an error that came from loading this same batch.
                if (batchLoadErrorId == batchId) { batchLoadErrorId = null; clearError() }
            }
            // Runs after every load so that a conflict error goes away once the server state has
            // moved on.
            retireStaleConflict()
        }
    }

    fun observeBatch(batchId: Long) {
        requestedBatchId = batchId
        // Keeps the batch that is already shown when the id matches, so returning to it does not
        // blank the screen.
        if (activeBatch?.id != batchId) activeBatch = null
        batchLoadErrorId = null
        clearError()
        message = null
        loadBatch(batchId)
    }

    fun stopObservingBatch(batchId: Long) {
        // Clears the observation only if it still points at this batch, so a late stop from an
        // earlier screen cannot drop a newer observation.
        if (requestedBatchId == batchId) requestedBatchId = null
    }

    fun loadBatch(batchId: Long, silent: Boolean = false) {
        val token = session.token ?: return
        viewModelScope.launch {
            if (!silent) loading = true
            clearError()
            runCatching { api.runnerBatch(token, batchId) }
                .onSuccess { loaded ->
                    loading = false
                    // A result for a batch that is no longer observed is dropped, though loading
                    // is still cleared.
                    if (requestedBatchId == batchId) {
                        activeBatch = loaded
                        batchLoadErrorId = null
                        clearError()
                    }
                }
                .onFailure { failure ->
                    loading = false
                    if (requestedBatchId == batchId) {
                        batchLoadErrorId = batchId
                        showError(failure.message ?: "Unable to load the active batch")
                    }
                }
        }
    }

    fun checkIn(storeId: Long, capacity: Int, onCheckedIn: (RunnerPresenceRecord) -> Unit) = runCommand {
        val result = submitPresence("check_in", storeId, available = true, capacity, runnerCheckInExpectedVersion(profile))
        // The callback runs right after the server accepts, before the profile reload.
        onCheckedIn(result.presence)
        // If the reload fails, the local profile is patched with the returned presence. A null
        // profile stays null.
        val current = runCatching { api.runnerProfile(requireToken()) }.getOrNull()
            ?: profile?.copy(presence = result.presence)
        profile = current
        message = if (result.alreadyApplied) "Already on shift at this Store" else "Checked in and available at this Store"
    }

    fun checkOut(onCheckedOut: () -> Unit) = runCommand {
        // kotlin.error throws IllegalStateException, and runCommand shows its message.
        val current = profile?.presence ?: kotlin.error("Runner is not checked in")
        val result = submitPresence("check_out", current.storeId, available = false, current.capacity, current.version)
        onCheckedOut()
        val refreshedProfile = runCatching { api.runnerProfile(requireToken()) }.getOrNull()
            ?: profile?.copy(presence = result.presence.copy(status = "off_shift", available = false))
        profile = refreshedProfile
        message = "Checked out"
    }

    private suspend fun submitPresence(
        action: String,
        storeId: Long,
        available: Boolean,
        capacity: Int,
        expectedVersion: Int
    ): PresenceCommandResult {
        val token = requireToken()
        try {
            return PresenceCommandResult(
                sendPresence(token, action, storeId, available, capacity, expectedVersion),
                alreadyApplied = false
            )
        } catch (failure: ApiException) {
            // Only a 409 is resolved here; every other API error propagates.
            if (!failure.isConflict) throw failure
            // Without a fresh profile there is nothing to compare against, so the original
            // conflict is rethrown.
            val refreshed = runCatching { api.runnerProfile(token) }.getOrNull() ?: throw failure
            profile = refreshed
            val current = refreshed.presence
            return when (presenceConflictOutcome(action, storeId, current)) {
                PresenceConflictOutcome.AlreadyApplied ->
                    PresenceCommandResult(current ?: throw failure, alreadyApplied = true)
                PresenceConflictOutcome.Retry -> PresenceCommandResult(
                    sendPresence(
                        token,
                        action,
                        storeId,
                        available,
                        capacity,
                        current?.version ?: 0
                    ),
                    alreadyApplied = false
                )
                PresenceConflictOutcome.Surface -> throw failure
            }
        }
    }

    private suspend fun sendPresence(
        token: String,
        action: String,
        storeId: Long,
        available: Boolean,
        capacity: Int,
        expectedVersion: Int
    ): RunnerPresenceRecord {
        // The key depends on action, store, expected version and capacity. Resending the same
        // command reuses the same idempotency key, and a new version gets a new key.
        val commandKey = "$action:$storeId:$expectedVersion:$capacity"
        try {
            return api.updatePresence(
                token,
                RunnerPresenceRequest(action, storeId, available, capacity, expectedVersion),
                commandKeys.key(commandKey)
            ).also { commandKeys.complete(commandKey) }
        } catch (failure: ApiException) {
            // A 4xx reply is final, so the key is retired. Other failures leave it pending so that
            // a retry of the same command sends the same key.
            if (failure.status in 400..499) commandKeys.complete(commandKey)
            throw failure
        }
    }
    fun acceptBatch() = withBatch { token, batch ->
        val commandKey = "accept:${batch.id}:${batch.version}"
        // The key includes the batch version, so accepting again after the batch changed sends a
        // new key.
        activeBatch = api.acceptBatch(token, batch.id, batch.version, commandKeys.key(commandKey))
        commandKeys.complete(commandKey)
        message = "Assignment accepted"
    }

    fun startBatch() = withBatch { token, batch ->
        val commandKey = "start:${batch.id}:${batch.version}"
        activeBatch = api.startBatch(token, batch.id, batch.version, commandKeys.key(commandKey))
        commandKeys.complete(commandKey)
        message = "Picking started. Follow the route and place each scanned item in its listed bag."
    }

    fun scanItem(
        item: PickBatchItemRecord,
        gtin: String,
        quantity: Double,
        unitPriceCents: Long?,
        qualityResult: JsonObject = JsonObject(emptyMap())
    ) = withBatch { token, batch ->
        runScanItem(token, batch, gtin, quantity, unitPriceCents, qualityResult, item)
    }

    fun markUnavailable(item: PickBatchItemRecord, reason: String) = withBatch { token, batch ->
        runMarkUnavailable(token, batch, reason, item)
    }

    fun finishBatch() = withBatch { token, batch ->
        require(batch.items.all { it.status !in setOf("pending", "in_progress") }) {
            "Resolve every item before finishing"
        }
        val commandKey = "finish:${batch.id}:${batch.version}"
        activeBatch = api.finishBatch(token, batch.id, batch.version, commandKeys.key(commandKey))
        commandKeys.complete(commandKey)
        message = "Final manifests created for shopper confirmation"
    }

    /**
     * The VerifyHandoffCommand instance is itself the block passed to withBatch.
     */
    fun verifyHandoff(orderId: Long, code: String) = withBatch(VerifyHandoffCommand(code, orderId, this))

    fun beginPolling() {
        pollingOwners++
        if (pollingJob?.isActive == true) return
        pollingJob = viewModelScope.launch {
            var failures = 0
            while (isActive) {
                // No token counts as success, so the failure count does not grow while signed out.
                val background = session.token?.let { refreshNow(it) } ?: Result.success(Unit)
                // Any successful refresh resets the failure count. The wait is
                // pollingDelayMillis(6000, failures).
                failures = if (background.isSuccess) 0 else failures + 1
                delay(pollingDelayMillis(POLL_INTERVAL_MS, failures))
            }
        }
    }
    /**
     * The count never drops below zero, so extra calls leave it at zero with no job.
     */
    fun endPolling() { pollingOwners = (pollingOwners - 1).coerceAtLeast(0); if (pollingOwners == 0) { pollingJob?.cancel(); pollingJob = null } }
    fun clearMessage() { message = null }
    private fun withBatch(block: suspend (String, PickBatchRecord) -> Unit) = runCommand {
        val batch = activeBatch ?: kotlin.error("Select a batch first")
        block(requireToken(), batch)
    }

    private fun runCommand(block: suspend () -> Unit) {
        // A command issued while another is running is dropped without any message.
        if (busy) return
        busy = true
        clearError()
        message = null
        viewModelScope.launch {
            runCatching { block() }
                .onFailure {
                    showError(it.message ?: "Runner fulfillment request failed")
                    // After a conflict, state is reloaded so the screen shows the server's current
                    // versions. A failure of that reload is ignored.
                    if (it is ApiException && it.isConflict) runCatching { refreshNow(requireToken()) }
                }
            // busy is cleared after both success and failure.
            busy = false
        }
    }

    private fun showError(message: String, conflictOver: String? = null) {
        error = message
        conflictStamp = conflictOver
    }

    private fun clearError() {
        error = null
        conflictStamp = null
    }

    private fun retireStaleConflict() {
        val stable = conflictStamp
        // Clears only when the state has changed since the conflict. For example, "-1::12:5"
        // becoming "-1::12:6" after the batch version rises clears the error.
        if (stable != null && stable != runnerStateStamp(profile, activeBatch)) clearError()
    }

    internal fun requireToken() = checkNotNull(session.token) { "Sign in to continue" }

    /**
     * Stores any loaded batch in activeBatch. The error is cleared only when this batch is
     * observed or no batch is. A failure is shown only for a non-silent load of the observed batch
     * when that batch is not already displayed.
     */
    private suspend fun runLoadBatch(silent: Boolean, token: String, batchId: Long) {
        if (!silent) loading = true
        try {
            val record = api.runnerBatch(token, batchId)
            activeBatch = record
            if ((requestedBatchId == batchId) || requestedBatchId == null) {
                batchLoadErrorId = null
                clearError()
            }
        } catch (e: Exception) {
            if (!silent &&
                activeBatch?.id != batchId &&
                requestedBatchId == batchId
            ) {
                batchLoadErrorId = batchId
                showError(e.message ?: "Could not load batch")
            }
        } finally {
            if (!silent) loading = false
        }
    }

    private suspend fun runMarkUnavailable(
        token: String, record: PickBatchRecord, reason: String, item: PickBatchItemRecord,
    ) {
        // The reason is trimmed, and a blank one is rejected before any request.
        val cleanReason = reason.trim().ifBlank { throw IllegalArgumentException("Choose an unavailable reason") }
        val operation =
            "unavailable:${record.id}:${record.version}:${item.id}:${item.version}:${commandFingerprint(cleanReason)}"
        val request = UnavailableBatchItemRequest(record.version, item.version, cleanReason)
        val result =
            api.markItemUnavailable(token, record.id, item.id, request, commandKeys.key(operation))
        commandKeys.complete(operation)
        activeBatch = result.batch
        // The server's bag instruction is shown, with a fixed text when it is blank.
        message = result.bagInstruction.ifBlank { "Pre-authorized fallback applied; no item was added" }
    }

    private suspend fun runRefresh(silent: Boolean, token: String) {
        if (!silent) loading = true
        val refreshResult = refreshNow(token)
        // A silent run leaves error and loading untouched; a non-silent one either shows the
        // failure or clears the error.
        if (!silent) {
            refreshResult.exceptionOrNull()?.let {
                showError(it.message ?: "Could not load Runner mode")
            } ?: clearError()
            loading = false
        }
    }

    private suspend fun runRunCommand(block: suspend () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            val runnerState = runnerStateStamp(profile, activeBatch)
            // Only a conflict records a stamp, so only conflict errors retire themselves on a
            // later refresh.
            val reloadState = if (e is ApiException && e.isConflict) runnerState else null
            showError(e.message ?: "Runner action failed", reloadState)
        } finally {
            busy = false
        }
    }

    private suspend fun runScanItem(
        token: String, record: PickBatchRecord, gtin: String, quantity: Double,
        unitPriceCents: Long?, qualityResult: JsonObject, item: PickBatchItemRecord,
    ) {
        // A blank barcode is rejected before any request.
        if (gtin.isBlank()) throw IllegalArgumentException("Scan or enter the product barcode")
        // The key covers batch and item versions plus a fingerprint of the trimmed GTIN, quantity,
        // price ("" when null) and quality JSON, joined by a separator character. Changing any
        // scanned value gives a new key.
        val operation = "scan:${record.id}:${record.version}:${item.id}:${item.version}:${
            commandFingerprint(listOf(gtin.trim(), quantity.toString(), unitPriceCents?.toString().orEmpty(), qualityResult.toString()).joinToString("\u0000"))
        }"
        val request = ScanBatchItemRequest(
            expectedBatchVersion = record.version, expectedItemVersion = item.version,
            productGtin = gtin.trim(), actualQuantity = quantity, unitPriceCents = unitPriceCents,
            qualityResult = qualityResult)
        val result = api.scanItem(token, record.id, item.id, request, commandKeys.key(operation))
        commandKeys.complete(operation)
        activeBatch = result.batch
        message = result.bagInstruction.ifBlank {
            "Item verified. Place in ${item.bagLabel.ifBlank { "Bag ${item.bagNumber}" }}" }
    }
}
