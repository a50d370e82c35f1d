package com.torvarix.app.ui

import java.io.File

/**
 * A survey ZIP built for export; downloadName is the name Downloads stored it under, or null when
 * the ZIP goes to the share sheet instead.
 */
internal data class SurveyExportResult(
    val zip: File,
    val downloadName: String? = null,
)
