package com.torvarix.app.ui

import com.torvarix.app.data.PickBatchRecord
import com.torvarix.app.data.RunnerPresenceRecord
import com.torvarix.app.data.RunnerProfileRecord
import java.time.Instant

private val runnerClosedShiftStatuses = setOf("off_shift", "checked_out", "expired")

fun isRunnerShiftOpen(presence: RunnerPresenceRecord?, storeId: Long): Boolean =
    presence != null && presence.storeId == storeId && !runnerClosedShiftStatuses.contains(presence.status)

/**
 * On a conflict, check_in counts as applied only with an open, unexpired shift at this store;
 * check_out counts as applied once no shift is open there.
 */
fun presenceConflictOutcome(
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
        PresenceConflictOutcome.Retry
    } else {
        PresenceConflictOutcome.AlreadyApplied
    }
    else -> PresenceConflictOutcome.Surface
}

/**
 * Example: presence version 3, status checked_in, batch 12 version 2 gives "3:checked_in:12:2";
 * with neither, "-1::-1:-1".
 */
fun runnerStateStamp(profile: RunnerProfileRecord?, batch: PickBatchRecord?): String =
    listOf(
        profile?.presence?.version ?: -1,
        profile?.presence?.status.orEmpty(),
        batch?.id ?: -1L,
        batch?.version ?: -1,
    ).joinToString(":")

fun runnerCheckInExpectedVersion(profile: RunnerProfileRecord?): Int =
    profile?.presence?.version ?: 0

fun runnerBatchActions(batch: PickBatchRecord, now: Instant = Instant.now()): RunnerBatchActions {
    // Every action is off once expired; completing also needs at least one item and none pending
    // or in_progress.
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
    // An unparseable expiry counts as not expired.
    val expires = runCatching { Instant.parse(presence.heartbeatExpiresAt) }.getOrNull() ?: return false
    return !expires.isAfter(now)
}

fun isRunnerBatchExpired(batch: PickBatchRecord, now: Instant = Instant.now()): Boolean {
    if (batch.status == "expired") return true
    // Only offered and accepted batches are checked against their lease; other statuses never
    // expire by time.
    if (batch.status !in setOf("offered", "accepted")) return false
    val expires = runCatching { Instant.parse(batch.leaseExpiresAt) }.getOrNull() ?: return false
    return !expires.isAfter(now)
}
