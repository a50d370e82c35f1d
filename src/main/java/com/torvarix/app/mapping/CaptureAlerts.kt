package com.torvarix.app.mapping

/**
 * Why tracking was lost, as words for the operator: the status's code tells them
 * what is likely happening right now.
 */
fun trackingLossReasonText(reason: String): String = when (reason) {
    "INSUFFICIENT_LIGHT" -> "It is too dark for the camera. "
    "CAMERA_UNAVAILABLE" -> "The camera stopped delivering frames. "
    "INSUFFICIENT_FEATURES" -> "The camera sees only a blank surface. "
    "EXCESSIVE_MOTION" -> "The phone is moving too fast. "
    else -> ""
}
