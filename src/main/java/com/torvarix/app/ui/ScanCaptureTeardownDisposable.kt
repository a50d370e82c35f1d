/*
 * Compose disposal result that runs whatever teardown callback the holder contains at disposal
 * time, and does nothing when it is null.
 */
package com.torvarix.app.ui

import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref

private class ScanCaptureTeardownDisposable(
    private val teardown: Ref.ObjectRef<(() -> Unit)?>,
) : DisposableEffectResult {
    override fun dispose() {
        teardown.element?.invoke()
    }
}
