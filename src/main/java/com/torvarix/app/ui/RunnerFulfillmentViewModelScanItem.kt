package com.torvarix.app.ui

import com.torvarix.app.data.PickBatchItemRecord
import com.torvarix.app.data.PickBatchRecord
import com.torvarix.app.data.ScanBatchItemRequest
import com.torvarix.app.fulfillment.commandFingerprint
import kotlinx.serialization.json.JsonObject

internal suspend fun RunnerFulfillmentViewModel.runScanItem(
    token: String, record: PickBatchRecord, gtin: String, quantity: Double,
    unitPriceCents: Long?, qualityResult: JsonObject, item: PickBatchItemRecord,
) {
    // A blank barcode is rejected before any request is built.
    if (gtin.isBlank()) throw IllegalArgumentException("Scan or enter the product barcode")
    val operation = "scan:${record.id}:${record.version}:${item.id}:${item.version}:${
        commandFingerprint(listOf(gtin.trim(), quantity.toString(), unitPriceCents?.toString().orEmpty(), qualityResult.toString()).joinToString("\u0000"))
    }"
    val request = ScanBatchItemRequest(
        fulfillmentVersion = record.version, itemVersion = item.version,
        gtin = gtin.trim(), quantity = quantity, unitPriceCents = unitPriceCents,
        qualityResults = qualityResult)
    val result = api.scanItem(token, record.id, item.id, request, commandKeys.key(operation))
    commandKeys.complete(operation)
    setActiveBatch(result.batch)
    setMessage(result.bagInstruction.ifBlank {
        "Item verified. Place in ${item.bagLabel.ifBlank { "Bag ${item.bagNumber}" }}" })
}
