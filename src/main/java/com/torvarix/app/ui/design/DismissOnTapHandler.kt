/*
 * Wraps a dismiss callback as a suspending pointer-input handler, so any tap in the scope calls
 * it.
 */
package com.torvarix.app.ui.design

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** A tap dismisses the dialog. */
internal class DismissOnTapHandler(private val onDismiss: () -> Unit) {
    suspend operator fun invoke(scope: PointerInputScope) {
        scope.detectTapGestures { onDismiss() }
    }
}
