/*
 * User-facing capture warning carrying its kind, text and vibration pattern.
 */
package com.torvarix.app.mapping

data class CaptureAlert(
    val kind: CaptureAlertKind,
    val title: String,
    val message: String,
    val vibration: List<Long>,
)
