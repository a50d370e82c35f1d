/*
 * Turns a double tap in the given pointer scope into a reset of the scale and offset states it was
 * given.
 */
package com.torvarix.app.ui.design

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

/** A double tap resets the zoom back to 1×. */
internal class ZoomResetTapHandler(
    private val scale: MutableFloatState,
    private val offsetX: MutableFloatState,
    private val offsetY: MutableFloatState,
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        // Only onDoubleTap is set, so single taps do nothing here.
        scope.detectTapGestures(onDoubleTap = {
            scale.floatValue = 1f
            offsetX.floatValue = 0f
            offsetY.floatValue = 0f
        })
    }
}
