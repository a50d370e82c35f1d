package com.torvarix.app.ui

/**
 * Keys for actions that require a signed-in identity, parked while that
 * identity is resolved.
 */
private object PendingAuthActions {
    /** Begin the report. */
    const val START_REPORT = "start_report"
    /** Retry the upload. */
    const val RETRY_UPLOAD = "retry_upload"
    /** Import a shared list. */
    const val IMPORT_SHARED_LIST = "import_shared_list"
}
