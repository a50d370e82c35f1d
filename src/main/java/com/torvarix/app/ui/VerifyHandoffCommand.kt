/*
 * Verifies a shopper's handoff code as a batch command run through withBatch. It looks up the
 * order in the current batch and sends the trimmed code with the order version under an
 * idempotency key. After success it completes the key, reloads the batch and batch list, and sets
 * the message.
 */
package com.torvarix.app.ui

import com.torvarix.app.data.ApiException
import com.torvarix.app.data.PickBatchRecord
import com.torvarix.app.data.RunnerHandoffRequest

internal class VerifyHandoffCommand(
    private val code: String,
    private val orderId: Long,
    private val viewModel: RunnerFulfillmentViewModel,
) : suspend (String, PickBatchRecord) -> Unit {
    override suspend fun invoke(token: String, record: PickBatchRecord) {
        val order = record.orders.firstOrNull { it.orderId == orderId }
            ?: error("Order is not in this batch")
        require(code.isNotBlank()) { "Enter the shopper's current handoff code" }
        // The key includes the order version, so a changed order gets a new key while a retry of
        // the same one reuses it.
        val sessionKey = "handoff:$orderId:${order.orderVersion}"
        try {
            viewModel.api.runnerHandoff(
                token,
                orderId,
                RunnerHandoffRequest(order.orderVersion, code.trim()),
                viewModel.commandKeys.key(sessionKey),
            )
        } catch (err: ApiException) {
            // A client error is final, so the command key is not reused for a retry.
            if ((err.status ?: 0) in 400..499) {
                viewModel.commandKeys.complete(sessionKey)
            }
            throw err
        }
        viewModel.commandKeys.complete(sessionKey)
        // If the batch reload fails, activeBatch becomes null. A failure while reloading the list
        // propagates as the command's error.
        viewModel.activeBatch = runCatching { viewModel.api.runnerBatch(token, record.id) }.getOrNull()
        viewModel.batches = viewModel.api.runnerBatches(token)
        viewModel.message = "Handoff verified"
    }
}
