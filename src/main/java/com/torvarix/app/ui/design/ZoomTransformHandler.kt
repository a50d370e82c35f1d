package com.torvarix.app.ui.design

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

/**
 * The zoomed-picture transform: pinch scales (clamped 1×–8×) and pans within the
 * scale-dependent bounds. Pan is ignored while not zoomed (`maxX = maxY = 0` → offsets stay 0).
 */
internal class ZoomTransformHandler(
    private val scale: MutableFloatState,
    private val pictureSize: MutableState<IntSize>,
    private val offsetX: MutableFloatState,
    private val offsetY: MutableFloatState,
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        scope.detectTransformGestures { _, pan, zoom, _ ->
            scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 8f)
            // Pan bounds: half the extra size added by zooming, in px.
            val maxX = (pictureSize.value.width * (scale.floatValue - 1f)) / 2f
            val maxY = (pictureSize.value.height * (scale.floatValue - 1f)) / 2f
            // The offset is re-clamped even when only zoom changed, so zooming out pulls it back
            // inside the smaller bounds. Example: width 400 at 3× gives maxX 400; back at 2× it is
            // 200, so an offset of 350 becomes 200.
            offsetX.floatValue = (offsetX.floatValue + pan.x).coerceIn(-maxX, maxX)
            offsetY.floatValue = (offsetY.floatValue + pan.y).coerceIn(-maxY, maxY)
        }
    }
}
