package com.torvarix.app.ui

import com.torvarix.app.data.PickBatchItemRecord
import com.torvarix.app.data.PickBatchRecord
import com.torvarix.app.data.UnavailableBatchItemRequest
import com.torvarix.app.fulfillment.commandFingerprint

internal suspend fun RunnerFulfillmentViewModel.runMarkUnavailable(
    token: String, record: PickBatchRecord, reason: String, item: PickBatchItemRecord,
) {
    val cleanReason = reason.trim().ifBlank { throw IllegalArgumentException("Choose an unavailable reason") }
    // The operation string changes when the batch version, the item version or the trimmed reason
    // changes.
    val operation =
        "unavailable:${record.id}:${record.version}:${item.id}:${item.version}:${commandFingerprint(cleanReason)}"
    val request = UnavailableBatchItemRequest(record.version, item.version, cleanReason)
    val result =
        api.markItemUnavailable(token, record.id, item.id, request, commandKeys.key(operation))
    // Reached only when the call returned without throwing.
    commandKeys.complete(operation)
    setActiveBatch(result.batch)
    setMessage(result.bagInstruction.ifBlank { "Pre-authorized fallback applied; no item was added" })
}
