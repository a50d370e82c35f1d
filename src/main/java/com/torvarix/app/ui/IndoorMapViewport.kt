/*
 * Converts between store map coordinates and screen pixels around a centered map point; mapPoint
 * inverts screenPoint.
 */
package com.torvarix.app.ui

import androidx.compose.ui.geometry.Offset
import com.torvarix.app.data.StoreMapPoint

internal data class IndoorMapViewport(
    val centerX: Double,
    val centerY: Double,
    val scale: Float,
    val width: Float,
    val height: Float,
) {
    /**
     * Map y grows upward, so it is flipped: with height 100 and scale 2, a point 10 above centerY
     * lands at screen y 30.
     */
    fun screenPoint(point: StoreMapPoint): Offset = Offset(
        x = width / 2f + ((point.x - centerX) * scale).toFloat(),
        y = height / 2f - ((point.y - centerY) * scale).toFloat(),
    )

    fun mapPoint(point: Offset): StoreMapPoint = StoreMapPoint(
        x = centerX + (point.x - width / 2f) / scale,
        y = centerY - (point.y - height / 2f) / scale,
    )
}
