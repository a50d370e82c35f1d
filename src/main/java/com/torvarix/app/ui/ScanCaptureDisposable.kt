/*
 * Compose disposal result that unbinds all camera use cases from the provider, when one was
 * obtained, and then stops the analysis executor.
 */
package com.torvarix.app.ui

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService
import kotlin.jvm.internal.Ref

private class ScanCaptureDisposable(
    private val provider: Ref.ObjectRef<ProcessCameraProvider?>,
    private val analysisExecutor: ExecutorService,
) : DisposableEffectResult {
    override fun dispose() {
        provider.element?.unbindAll()
        // shutdown accepts no new tasks but lets queued ones finish.
        analysisExecutor.shutdown()
    }
}
