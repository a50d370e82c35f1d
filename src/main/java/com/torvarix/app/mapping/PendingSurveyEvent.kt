package com.torvarix.app.mapping

/**
 * nodeId is optional and may be null.
 */
internal data class PendingSurveyEvent(
    val kind: String,
    val label: String,
    val nodeId: String?,
)
