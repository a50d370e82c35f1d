/*
 * Runs the second step of store mapping, driven by vm.mode and vm.phase. Permissions are requested
 * when the screen opens in PREPARED and again from the Start or Resume button. The permission
 * result decides between vm.permissionDenied and vm.startSensors. A lifecycle observer pauses
 * recording when the app is left and restarts sensors on return while tracking. The body is a
 * status card, then one set of controls per phase. While tracking, the controls mark points and,
 * in AR mode, items and reference tags. In review they save the map, and after saving an AR survey
 * can upload stills or share its export through a chooser.
 */
package com.torvarix.app.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.torvarix.app.ui.design.TreasurePage
import java.util.Locale

/**
 * Second mapping step: asks for the sensors' permissions, records the walk (AR camera with its
 * live map, or counted steps), marks points, items and reference tags, finishes, and saves or
 * finalizes the map; a saved AR survey can then upload its stills and export its ZIP.
 */
@Composable
fun MappingScreen(
    vm: MappingViewModel,
    onDone: () -> Unit,
    onCancel: () -> Unit,
) {
    val context = LocalContext.current
    // When the context is not an Activity, null is what reaches startSensors.
    val activity = context as? Activity
    val owner = LocalLifecycleOwner.current
    val isArMode = vm.mode == MappingMode.ARCORE

    // AR needs the camera (precise location only places the survey origin); step counting needs
    // physical activity on Android 10 and newer.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        when {
            // In AR mode only the camera grant decides, so denied location does not stop sensors.
            // Outside AR only an explicit false for activity recognition counts as denial, so a
            // missing key starts sensors.
            isArMode && granted[Manifest.permission.CAMERA] != true -> vm.permissionDenied(cameraRequired = true)
            !isArMode && granted[Manifest.permission.ACTIVITY_RECOGNITION] == false -> vm.permissionDenied()
            else -> vm.startSensors(activity)
        }
    }
    // One start action serves both the automatic request on entry and the Start or Resume button,
    // so both paths pass through the same permission check.
    val requestStart = {
        permissionLauncher.launch(
            when {
                // Before Android 10 an empty array is launched; RequestMultiplePermissions answers
                // that at once with an empty map, which falls through to startSensors.
                isArMode -> arrayOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> arrayOf(Manifest.permission.ACTIVITY_RECOGNITION)
                else -> emptyArray()
            },
        )
    }
    // Keyed on Unit, this runs once per entry into composition, and only a PREPARED session starts
    // by itself; PAUSED or ERROR wait for the button.
    LaunchedEffect(Unit) {
        if (vm.phase == MappingPhase.PREPARED) requestStart()
    }
    // Leaving the app pauses the recording; coming back resumes it.
    DisposableEffect(owner) {
        // ON_PAUSE calls handleSystemInterruption in every phase, but ON_RESUME restarts sensors
        // only when the phase is still TRACKING.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> vm.handleSystemInterruption()
                Lifecycle.Event.ON_RESUME -> if (vm.phase == MappingPhase.TRACKING) vm.startSensors(activity)
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        // Removing the observer on dispose keeps it from receiving events after the screen leaves
        // composition or the owner changes.
        onDispose { owner.lifecycle.removeObserver(observer) }
    }

    // While tracking, back calls preventSurveyExit instead of leaving. In any other phase the view
    // model is reset before onCancel navigates away.
    TreasurePage(
        title = if (isArMode) "AR survey" else "Map a store",
        metric = "Step 2 of 2",
        onBack = {
            if (vm.phase == MappingPhase.TRACKING) {
                vm.preventSurveyExit()
            } else {
                vm.reset()
                onCancel()
            }
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            vm.captureAlert?.let { alert ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp)) {
                        Text(alert.title, style = MaterialTheme.typography.titleMedium)
                        Text(alert.message, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }

            // The AR preview is drawn only while recording can start, run or resume, and never in
            // review, upload or saved phases.
            if (isArMode && vm.phase in setOf(MappingPhase.PREPARED, MappingPhase.TRACKING, MappingPhase.PAUSED)) {
                MappingArPreview(vm)
            }

            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (isArMode) {
                        Text(
                            "${vm.arStatus.trackingState} • ${vm.arStatus.poseCount} poses • ${vm.arStatus.depthFrames} depth frames",
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(vm.mapPreviewStatus, style = MaterialTheme.typography.bodySmall)
                        Text(vm.liveSyncStatus, style = MaterialTheme.typography.bodySmall)
                        Text("GPS: ${vm.gpsStatus}", style = MaterialTheme.typography.bodySmall)
                    } else {
                        // Locale.US keeps a dot as the decimal separator on every device, so x =
                        // 2.5 shows as "2.5 m".
                        Text(
                            "${vm.position.stepCount} steps • %.1f m, %.1f m".format(Locale.US, vm.position.x, vm.position.y),
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                    // Counts come from the live preview geometry when it exists and from vm.nodes
                    // and vm.edges otherwise. Floor areas and obstacles appear only with geometry.
                    val geometry = vm.liveMapPreview?.geometry
                    Text(
                        "${geometry?.nodes?.size ?: vm.nodes.size} points • ${geometry?.edges?.size ?: vm.edges.size} paths" +
                            (geometry?.let { " • ${it.walkableAreas.size} floor areas • ${it.obstacleOutlines.size} obstacles" } ?: ""),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            vm.message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }

            // Each phase shows its own controls, and SETUP shows none below the status card.
            when (vm.phase) {
                MappingPhase.TRACKING -> {
                    OutlinedTextField(
                        value = vm.pointLabel,
                        onValueChange = { vm.pointLabel = it },
                        label = { Text("Point label (optional)") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each button marks a point with its fixed kind, which is passed to
                        // markPoint as a string.
                        OutlinedButton(onClick = { vm.markPoint("intersection") }) { Text("Intersection") }
                        OutlinedButton(onClick = { vm.markPoint("aisle") }) { Text("Aisle") }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { vm.markPoint("shelf_end") }) { Text("Shelf end") }
                        OutlinedButton(onClick = { vm.markPoint("checkout") }) { Text("Checkout") }
                    }
                    if (isArMode) {
                        OutlinedTextField(
                            value = vm.itemLabel,
                            onValueChange = { vm.itemLabel = it },
                            label = { Text("Product name, SKU, or barcode") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        OutlinedButton(onClick = vm::markItem, modifier = Modifier.fillMaxWidth()) { Text("Mark item") }
                        OutlinedTextField(
                            value = vm.referenceTagLabel,
                            onValueChange = { vm.referenceTagLabel = it },
                            label = { Text("QR or AprilTag identifier") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        OutlinedButton(onClick = vm::markReferenceTag, modifier = Modifier.fillMaxWidth()) { Text("Mark reference tag") }
                    } else {
                        OutlinedButton(onClick = vm::simulateStep, modifier = Modifier.fillMaxWidth()) { Text("Count a step") }
                    }
                    // The click handler is the value FinishMappingAction(vm) returns.
                    Button(onClick = FinishMappingAction(vm), modifier = Modifier.fillMaxWidth()) { Text("Finish survey") }
                }

                // One button serves three phases; it reads "Start" only in PREPARED and "Resume"
                // otherwise.
                MappingPhase.PREPARED, MappingPhase.PAUSED, MappingPhase.ERROR -> {
                    Button(onClick = requestStart, modifier = Modifier.fillMaxWidth()) {
                        Text(if (vm.phase == MappingPhase.PREPARED) "Start" else "Resume")
                    }
                    // In step-counting mode, ERROR still offers manual step counting.
                    if (!isArMode && vm.phase == MappingPhase.ERROR) {
                        OutlinedButton(onClick = vm::simulateStep, modifier = Modifier.fillMaxWidth()) { Text("Count a step") }
                    }
                }

                MappingPhase.REVIEW -> {
                    Card(modifier = Modifier.fillMaxWidth()) { MappingEvidenceNote(vm) }
                    // The save label comes from MappingSaveLabel(vm) and the action from
                    // UploadAction(vm).
                    Button(onClick = UploadAction(vm), modifier = Modifier.fillMaxWidth()) { MappingSaveLabel(vm) }
                    if (isArMode) {
                        // "Submit without evidence" appears only in AR mode after evidence upload
                        // has failed.
                        if (vm.evidenceUploadFailed) {
                            OutlinedButton(onClick = SubmitWithoutEvidenceAction(vm), modifier = Modifier.fillMaxWidth()) {
                                Text("Submit without evidence")
                            }
                        }
                        ExportSurveyButton(vm)
                    } else {
                        // Only step-counting maps offer a way back to editing from review.
                        OutlinedButton(onClick = ResumeEditingAction(vm), modifier = Modifier.fillMaxWidth()) {
                            Text("Keep mapping")
                        }
                    }
                }

                // Uploading shows only a progress indicator, so no action can run until the phase
                // changes.
                MappingPhase.UPLOADING -> CircularProgressIndicator()

                MappingPhase.SAVED -> {
                    // An AR map reports that it was submitted for admin review, while a step map
                    // only reports that it was saved.
                    Text(
                        if (isArMode) "Map submitted for admin review." else "Map saved.",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    if (isArMode) {
                        // Stills upload is offered only for AR surveys, and its status text
                        // appears once it is non-blank.
                        Button(onClick = vm::exportAndUploadStills, modifier = Modifier.fillMaxWidth()) {
                            Text("Upload price stills")
                        }
                        if (vm.stillsStatus.isNotBlank()) Text(vm.stillsStatus)
                        ExportSurveyButton(vm)
                    }
                    Button(onClick = onDone, modifier = Modifier.fillMaxWidth()) { Text("Done") }
                }

                MappingPhase.SETUP -> Unit
            }
        }
    }
}

/**
 * Shares the AR survey export. The button is disabled while vm.surveyExporting is true.
 * createSurveyShareIntent hands its intent to the callback, which wraps it in a chooser titled
 * "Export AR survey" before starting it.
 */
@Composable
private fun ExportSurveyButton(vm: MappingViewModel) {
    val context = LocalContext.current
    OutlinedButton(
        onClick = {
            vm.createSurveyShareIntent(context) { intent ->
                context.startActivity(Intent.createChooser(intent, "Export AR survey"))
            }
        },
        enabled = !vm.surveyExporting,
        modifier = Modifier.fillMaxWidth(),
    ) { MappingExportLabel(vm) }
}
