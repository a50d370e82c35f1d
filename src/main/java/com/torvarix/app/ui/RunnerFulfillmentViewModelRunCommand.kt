package com.torvarix.app.ui

import com.torvarix.app.data.ApiException

internal suspend fun RunnerFulfillmentViewModel.runRunCommand(block: suspend () -> Unit) {
    try {
        block()
    } catch (e: Exception) {
        val runnerState = runnerStateStamp(profile, activeBatch)
        // Only a 409 conflict passes the current runner state stamp; other failures pass null.
        val reloadState = if (e is ApiException && e.status == 409) runnerState else null
        showError(e.message ?: "Runner action failed", reloadState)
    } finally {
        // Busy is cleared on both success and failure.
        setBusy(false)
    }
}
