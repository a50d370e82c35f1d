/*
 * Describes one drawable shelf polygon; the label defaults to empty and the color to the standard
 * shelf color.
 */
package com.torvarix.app.ui

import androidx.compose.ui.graphics.Color
import com.torvarix.app.data.StoreMapPoint

internal data class StoreShelfShape(
    val id: String,
    val outline: List<StoreMapPoint>,
    val label: String = "",
    val color: Color = StoreMapShelfColor,
)
