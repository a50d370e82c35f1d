package com.torvarix.app.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path

/**
 * A shelf together with its projected outline path and center point.
 */
internal data class ProjectedShelf(
    val shelf: StoreShelfShape,
    val path: Path,
    val center: Offset,
)
