/*
 * Shows a dialog that scans a fulfillment code with the back camera and returns the decoded text
 * through onScanned. The public dialog checks camera permission, asks for it once, and shows a
 * text fallback until access is granted. The private scanner holds one PreviewView, one
 * ImageAnalysis use case and one single-thread executor for its whole time on screen. A
 * DisposableEffect binds these to CameraX and releases them when the scanner leaves the screen.
 */
package com.torvarix.app.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.torvarix.app.recognition.FulfillmentCodeFrameAnalyzer
import com.torvarix.app.recognition.FulfillmentCodeKind
import com.torvarix.app.ui.design.TreasureColors
import com.torvarix.app.util.hapticScanLock
import com.torvarix.app.util.playScanDing
import java.util.concurrent.Executors

/**
 * Both an outside tap and the confirm button call onDismiss, so the caller alone decides when the
 * dialog closes.
 */
@Composable
fun FulfillmentCodeScannerDialog(
    kind: FulfillmentCodeKind,
    title: String,
    onScanned: (String) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // The permission is read only at first composition. After that, only the launcher callback
    // changes it, and that change recomposes the text slot.
    var cameraGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        )
    }
    // Because this flag is remembered, the automatic request runs at most once per dialog
    // instance, even if the effect is launched again.
    var requested by remember { mutableStateOf(false) }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        cameraGranted = granted
    }

    // Ask for the camera once when the dialog first opens.
    LaunchedEffect(Unit) {
        if (!cameraGranted && !requested) {
            requested = true
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = { Text(title) },
        text = {
            if (cameraGranted) {
                // The scanner joins the composition only once access is granted, so its camera
                // binding never starts without permission.
                LiveFulfillmentCodeScanner(kind, onScanned)
            } else {
                Column {
                    Text("Camera access is needed for an in-app scan. You can still use a paired scanner or type the value.")
                    // This manual retry skips the requested check, so the user can ask again after
                    // declining.
                    TextButton(onClick = {
                        permissionLauncher.launch(Manifest.permission.CAMERA)
                    }) { Text("Allow camera") }
                }
            }
        }
    )
}

@Composable
private fun LiveFulfillmentCodeScanner(
    kind: FulfillmentCodeKind,
    onScanned: (String) -> Unit
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // The same view instance backs the AndroidView factory and the preview surface provider, so
    // recomposition never swaps the preview surface.
    val view = remember {
        PreviewView(context).apply {
            scaleType = PreviewView.ScaleType.FILL_CENTER
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
    }
    // With KEEP_ONLY_LATEST, frames that arrive while the analyzer is busy are dropped rather than
    // queued, so analysis always works on the newest frame.
    val analysis = remember {
        ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
    }
    // Frames are analyzed one at a time on this thread rather than on the main thread.
    val service = remember { Executors.newSingleThreadExecutor() }
    var message by remember { mutableStateOf<String?>(null) }

    // The executor lives as long as the scanner, so it is shut down only when the scanner leaves.
    DisposableEffect(Unit) {
        onDispose {
            service.shutdown()
        }
    }

    // When owner or kind changes, the old analyzer and bindings are released and new ones are
    // built.
    DisposableEffect(owner, kind) {
        var provider: ProcessCameraProvider? = null
        var preview: Preview? = null
        var disposed = false
        // Each decoded value plays a sound and a haptic cue before it is passed to the caller.
        val analyzer = FulfillmentCodeFrameAnalyzer(kind) { value ->
            playScanDing()
            hapticScanLock(context)
            onScanned(value)
        }
        analysis.setAnalyzer(service, analyzer)
        val future = ProcessCameraProvider.getInstance(context)
        // The listener runs on the main executor because CameraX requires bindToLifecycle to be
        // called on the main thread.
        future.addListener({
            if (disposed) return@addListener
            try {
                val p = future.get()
                provider = p
                val previewUseCase = Preview.Builder().build()
                previewUseCase.setSurfaceProvider(view.surfaceProvider)
                preview = previewUseCase
                val selector = CameraSelector.DEFAULT_BACK_CAMERA
                // Binding to the lifecycle owner lets CameraX stop the camera when that owner
                // stops.
                p.bindToLifecycle(owner, selector, previewUseCase, analysis)
            } catch (exception: Exception) {
                // A failure from get() or from binding replaces the hint text. A null exception
                // message falls back to a fixed string.
                message = exception.message ?: "Camera unavailable"
            }
        }, ContextCompat.getMainExecutor(context))

        // The analyzer is cleared first, so no frame reaches the closed analyzer. Only this
        // composable's own use cases are unbound, and the null checks cover disposal that happens
        // before the listener has run; a listener that runs later binds nothing.
        onDispose {
            disposed = true
            analysis.clearAnalyzer()
            analyzer.close()
            preview?.let { p -> provider?.unbind(p) }
            provider?.unbind(analysis)
        }
    }

    // aspectRatio is width over height, so a width of 300dp gives a height of about 366dp.
    Box(modifier = Modifier.fillMaxWidth().aspectRatio(0.82f), contentAlignment = Alignment.TopStart) {
        AndroidView(factory = { view }, modifier = Modifier.fillMaxSize())
        Text(
            text = message ?: "Hold the code steady until it reads twice",
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(12.dp),
            color = TreasureColors.paper,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
