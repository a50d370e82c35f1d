/*
 * The camera step of the report, shown once the preflight has resolved a store. It first scans the
 * barcode (BarcodeFrameAnalyzer locks a valid GTIN read in two frames and hands it to
 * vm.onBarcodeLocked), then takes the photo while PriceFrameAnalyzer reads stable prices from the
 * frames; the shutter saves a JPEG, hands it with the chosen price to vm.onEvidenceCaptured and
 * moves on through onCaptured. One PreviewView, ImageAnalysis, ImageCapture and analysis executor
 * live for the screen's whole time; the analyzer changes with the stage.
 */
package com.torvarix.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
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
import com.torvarix.app.data.StoreRecord
import com.torvarix.app.recognition.BarcodeFrameAnalyzer
import com.torvarix.app.recognition.PriceCandidate
import com.torvarix.app.recognition.PriceFrameAnalyzer
import com.torvarix.app.ui.design.TreasureColors
import com.torvarix.app.ui.design.TreasurePage
import com.torvarix.app.util.formatCents
import com.torvarix.app.util.hapticScanLock
import com.torvarix.app.util.playScanDing
import java.io.File
import java.util.concurrent.Executors

/**
 * Close appears only when onDismiss is given; leaving through the back action calls onDecline
 * instead.
 */
@Composable
internal fun ScanCaptureScreen(
    store: StoreRecord,
    model: CaptureViewModel,
    onCaptured: () -> Unit,
    onDecline: () -> Unit,
    onDismiss: (() -> Unit)?,
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Read once on first composition; after that, only the permission result below changes it.
    var cameraGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        )
    }
    // A grant flips cameraGranted, which brings in the binding effect below; a refusal leaves the
    // Allow camera button on screen.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        cameraGranted = granted
    }
    // Ask for the camera once when the step opens.
    LaunchedEffect(Unit) {
        // A LaunchedEffect keyed on Unit runs once while the screen stays in composition, so after
        // a refusal the permission is not requested again automatically.
        if (!cameraGranted) permissionLauncher.launch(Manifest.permission.CAMERA)
    }

    // Every visit starts with the barcode, so "Retake photo and scan barcode" scans again.
    var stage by remember { mutableStateOf(CaptureStage.SCAN) }
    // These use plain remember, not the saveable kind, so stage, prices, choice, message and
    // saving are lost if the screen is recreated.
    var prices by remember { mutableStateOf<List<PriceCandidate>>(emptyList()) }
    var chosenPrice by remember { mutableStateOf<Long?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }

    // One PreviewView is built and given to AndroidView's factory, so recomposition never makes a
    // second one. COMPATIBLE mode renders through a TextureView, and FILL_CENTER crops the feed to
    // fill the box.
    val view = remember {
        PreviewView(context).apply {
            scaleType = PreviewView.ScaleType.FILL_CENTER
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
    }
    val analysis = remember {
        // KEEP_ONLY_LATEST drops frames while the analyzer is busy, so each analysis call gets the
        // newest frame instead of a backlog.
        ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
    }
    val imageCapture = remember { ImageCapture.Builder().build() }
    // A single thread runs the analyzer calls one at a time and in order.
    val analysisExecutor = remember { Executors.newSingleThreadExecutor() }

    // Binds preview, analysis and still capture once the camera may be used; unbinding and the
    // executor shutdown happen when the step leaves the screen.
    if (cameraGranted) {
        DisposableEffect(owner) {
            var provider: ProcessCameraProvider? = null
            var disposed = false
            // getInstance completes asynchronously, and the listener runs on the main executor.
            val future = ProcessCameraProvider.getInstance(context)
            future.addListener({
                // If the effect was disposed before the provider arrived, binding is skipped, so
                // the camera is not bound for a screen that has already left.
                if (disposed) return@addListener
                try {
                    val p = future.get()
                    // Stored so onDispose can unbind; it stays null when the effect ends before
                    // the future completes.
                    provider = p
                    val preview = Preview.Builder().build()
                    preview.setSurfaceProvider(view.surfaceProvider)
                    // unbindAll runs first, so afterwards only the preview, analysis and capture
                    // use cases from this screen are bound.
                    p.unbindAll()
                    // Binding to owner lets CameraX start and stop the camera with that lifecycle.
                    p.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis, imageCapture)
                } catch (exception: Exception) {
                    // A failure shows in the overlay text in place of the stage hint.
                    message = exception.message ?: "Camera unavailable"
                }
            }, ContextCompat.getMainExecutor(context))
            onDispose {
                disposed = true
                provider?.unbindAll()
                analysisExecutor.shutdown()
            }
        }
    }

    // The analyzer follows the stage: barcodes while scanning, prices while taking the photo.
    DisposableEffect(stage) {
        // On each stage change Compose runs the old onDispose first, so the previous analyzer is
        // cleared and closed before the new one is set.
        var teardown: (() -> Unit)? = null
        when (stage) {
            CaptureStage.SCAN -> {
                val analyzer = BarcodeFrameAnalyzer { gtin ->
                    playScanDing()
                    hapticScanLock(context)
                    model.onBarcodeLocked(gtin)
                    // Prices from an earlier photo attempt are cleared before the stage moves on.
                    // Setting stage to PHOTO re-keys this effect and swaps in the price analyzer.
                    prices = emptyList()
                    chosenPrice = null
                    stage = CaptureStage.PHOTO
                }
                analysis.setAnalyzer(analysisExecutor, analyzer)
                teardown = {
                    analysis.clearAnalyzer()
                    analyzer.close()
                }
            }
            CaptureStage.PHOTO -> {
                // Each report replaces the whole candidate list.
                val analyzer = PriceFrameAnalyzer { candidates -> prices = candidates }
                analysis.setAnalyzer(analysisExecutor, analyzer)
                teardown = {
                    analysis.clearAnalyzer()
                    analyzer.close()
                }
            }
        }
        onDispose { teardown?.invoke() }
    }

    TreasurePage(
        title = if (stage == CaptureStage.SCAN) "Scan the barcode" else "Photograph the item",
        metric = "Step 1 of 3",
        onBack = onDecline,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                "At ${store.name.ifBlank { "store #${store.id}" }}",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (!cameraGranted) {
                Text("Camera access is needed to scan the barcode and photograph the item.")
                Button(
                    onClick = { permissionLauncher.launch(Manifest.permission.CAMERA) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Allow camera") }
                // Without camera access, the rest of the column is skipped, including the Close
                // button.
                return@Column
            }
            Box(Modifier.fillMaxWidth().aspectRatio(0.82f), contentAlignment = Alignment.TopStart) {
                AndroidView(factory = { view }, modifier = Modifier.fillMaxSize())
                // Any error message takes the place of the stage hint.
                Text(
                    text = message ?: if (stage == CaptureStage.SCAN) {
                        "Hold the barcode steady until it reads twice"
                    } else {
                        "Fit the item and its shelf price in the frame"
                    },
                    modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(12.dp),
                    color = TreasureColors.paper,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            if (stage == CaptureStage.PHOTO) {
                Text("Barcode ${model.sku}", style = MaterialTheme.typography.titleMedium)
                // Nothing extra is shown for ScanLookup.None.
                when (val lookup = model.scanLookup) {
                    is ScanLookup.Known -> Text("Already mapped: ${lookup.name}")
                    ScanLookup.NewProduct -> Text("New product — thanks for adding it")
                    ScanLookup.None -> Unit
                }
                if (prices.isNotEmpty()) {
                    Text("Price seen on the shelf", style = MaterialTheme.typography.labelLarge)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The chips act as a toggle: with 199 cents chosen, tapping 199 clears the
                        // choice and tapping 249 picks 249 instead.
                        prices.forEach { candidate ->
                            FilterChip(
                                selected = chosenPrice == candidate.cents,
                                onClick = {
                                    chosenPrice = if (chosenPrice == candidate.cents) null else candidate.cents
                                },
                                label = { Text(formatCents(candidate.cents)) },
                            )
                        }
                    }
                }
                // saving disables the shutter until a save callback runs. Each file gets a
                // millisecond timestamp name under cacheDir/captures, and that folder is created
                // if it is missing.
                Button(
                    onClick = {
                        saving = true
                        val file = File(File(context.cacheDir, "captures"), "capture-${System.currentTimeMillis()}.jpg")
                        file.parentFile?.mkdirs()
                        imageCapture.takePicture(
                            ImageCapture.OutputFileOptions.Builder(file).build(),
                            ContextCompat.getMainExecutor(context),
                            object : ImageCapture.OnImageSavedCallback {
                                // Runs on the main executor, so these state writes happen on the
                                // main thread. savedUri can be null, in which case the file's own
                                // Uri is passed.
                                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                                    saving = false
                                    // A chosen price wins; otherwise the steadiest one the camera saw.
                                    model.onEvidenceCaptured(
                                        outputFileResults.savedUri ?: Uri.fromFile(file),
                                        chosenPrice ?: prices.firstOrNull()?.cents,
                                    )
                                    // onCaptured follows only a successful save.
                                    onCaptured()
                                }

                                // The stage stays PHOTO and the button is enabled again, so the
                                // user can retry.
                                override fun onError(exception: ImageCaptureException) {
                                    saving = false
                                    message = exception.message ?: "The photo could not be saved"
                                }
                            },
                        )
                    },
                    enabled = !saving,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Take photo") }
                // Returning to SCAN installs the barcode analyzer again; the old prices stay until
                // the next barcode lock clears them.
                OutlinedButton(onClick = { stage = CaptureStage.SCAN }, modifier = Modifier.fillMaxWidth()) {
                    Text("Scan a different barcode")
                }
            }
            if (onDismiss != null) {
                OutlinedButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) { Text("Close") }
            }
        }
    }
}
