/*
 * Rejects an order's final manifest: after validating input, it sends the rejection under a
 * command key for a signature, then stores the returned order, completes the key and calls
 * onRejected.
 */
package com.torvarix.app.ui

import com.torvarix.app.data.FulfillmentOrderRecord
import com.torvarix.app.data.RejectManifestRequest
import com.torvarix.app.fulfillment.commandFingerprint

internal suspend fun FulfillmentShopperViewModel.submitManifestRejection(
    reason: String,
    token: String,
    record: FulfillmentOrderRecord,
    onRejected: () -> Unit
) {
    val manifest = checkNotNull(record.manifest) { "The final manifest is not ready" }
    val trimmed = reason.trim()
    // Length is checked after trimming, so "  ok  " (2 characters) fails before any request.
    require(trimmed.length in 3..500) { "Explain what needs correction" }
    val signature = "reject-manifest:${record.id}:${record.version}:${manifest.id}:${manifest.version}:${manifest.hash}:${commandFingerprint(trimmed)}"
    val rejected = api.rejectManifest(
        token,
        record.id,
        RejectManifestRequest(
            record.version,
            manifest.id,
            manifest.version,
            manifest.hash,
            trimmed
        ),
        commandKeys.key(signature)
    )
    activeOrder = rejected
    // Runs only after the request returns; a thrown error leaves the key uncompleted.
    commandKeys.complete(signature)
    message = "Issue reported; handoff remains locked pending operator review"
    onRejected()
}
