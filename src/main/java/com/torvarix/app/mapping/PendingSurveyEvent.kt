package com.torvarix.app.mapping

/**
 * Private to this file. nodeId is optional and may be null.
 */
private data class PendingSurveyEvent(
    val kind: String,
    val label: String,
    val nodeId: String?,
)
