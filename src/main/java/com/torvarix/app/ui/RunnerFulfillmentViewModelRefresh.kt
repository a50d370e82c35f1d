package com.torvarix.app.ui

internal suspend fun RunnerFulfillmentViewModel.runRefresh(silent: Boolean, token: String) {
    if (!silent) setLoading(true)
    val refreshResult = refreshNow(token)
    // Silent refreshes neither report errors nor change the loading flag.
    if (!silent) {
        refreshResult.exceptionOrNull()?.let {
            showError(it.message ?: "Could not load Runner mode")
        } ?: clearError()
        setLoading(false)
    }
}
