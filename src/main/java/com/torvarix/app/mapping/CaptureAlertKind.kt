/*
 * Categories a CaptureAlert's kind can take, including tracking recovery.
 */
package com.torvarix.app.mapping

enum class CaptureAlertKind {
    TRACKING_LOST,
    DEPTH_STALLED,
    MAP_SPLIT,
    TRACKING_RECOVERED,
}
