/*
 * Wraps a batch block as a no-argument suspend function. It supplies the session token and the
 * current batch, and fails with a message when no batch is open.
 */
package com.torvarix.app.ui

import com.torvarix.app.data.PickBatchRecord

private class WithBatchAction(
    private val block: suspend (String, PickBatchRecord) -> Unit,
    private val viewModel: RunnerFulfillmentViewModel,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val token = viewModel.requireToken()
        val batch = viewModel.activeBatch ?: error("Open a batch first")
        block(token, batch)
    }
}
