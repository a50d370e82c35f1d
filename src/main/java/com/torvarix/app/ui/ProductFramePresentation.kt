/*
 * Bundles thumbnail and frame URLs, a frame bounding box and a placement id.
 */
package com.torvarix.app.ui

data class ProductFramePresentation(
    val thumbnailUrl: String,
    val frameUrl: String,
    val frameBbox: List<Int>,
    val placementId: Long,
)
