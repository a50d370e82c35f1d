package com.torvarix.app.ui

internal suspend fun RunnerFulfillmentViewModel.runLoadBatch(silent: Boolean, token: String, batchId: Long) {
    if (!silent) setLoading(true)
    try {
        val record = api.runnerBatch(token, batchId)
        setActiveBatch(record)
        // Clear errors only when this load is the requested batch, or when no batch is requested.
        if ((requestedBatchId == batchId) || requestedBatchId == null) {
            batchLoadErrorId = null
            clearError()
        }
    } catch (e: Exception) {
        // A failed load reports only when shown, when the batch isn't already displayed, and when
        // it is still requested.
        if (!silent &&
            activeBatch?.id != batchId &&
            requestedBatchId == batchId
        ) {
            batchLoadErrorId = batchId
            showError(e.message ?: "Could not load batch")
        }
    } finally {
        if (!silent) setLoading(false)
    }
}
