/*
 * Builds the first setup step for mapping a store. It reads every value from MappingViewModel and
 * writes choices back through the view model's setters and select methods, so each recomposition
 * shows the current state. Two derived flags, isArMode and isHighQuality, choose the instructions,
 * which inputs appear and the Start label. Start calls vm.prepareMapping() and calls onStart only
 * if that returns true. The capture-mode radios and the Previous Surveys button appear only when
 * vm.isMapper is true.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.torvarix.app.mapping.ArCaptureProfile
import com.torvarix.app.ui.design.TreasurePage

@Composable
fun MappingSetupScreen(
    vm: MappingViewModel,
    onStart: () -> Unit,
    onPreviousSurveys: () -> Unit,
    onBack: () -> Unit,
) {
    // Stride must parse and lie within a plausible walking range in metres.
    val strideValid = vm.strideText.toDoubleOrNull()?.let { it in 0.3..1.2 } == true
    // Only MappingMode.ARCORE counts as AR. Any other mode takes the step-based path, which shows
    // the flat-phone instructions and the stride field.
    val isArMode = vm.mode == MappingMode.ARCORE
    // Both conditions must hold. If the mode is not ARCORE, a HIGH_QUALITY_SHARED_CAMERA profile
    // still held by the view model is ignored, so the high-quality radio and label switch off.
    val isHighQuality = isArMode && vm.arCaptureProfile == ArCaptureProfile.HIGH_QUALITY_SHARED_CAMERA

    // TreasurePage supplies the header with the title, the step metric and the back action, and
    // the trailing lambda is the page body.
    TreasurePage(
        title = "Map a store",
        metric = "Step 1 of 2",
        onBack = onBack,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // The intro text follows the mode. AR mode asks for the phone upright with the camera
            // forward, and step-based mode asks for it flat with the top edge pointing the way you
            // walk.
            Text(
                if (isArMode) {
                    "Start at the entrance. Hold the phone upright with the rear camera facing forward, " +
                        "walk steadily, and keep shelves and floor features in view."
                } else {
                    "Start at the entrance. Hold the phone flat with its screen facing up and top edge " +
                        "pointing in your walking direction. Mark every intersection, turn, and aisle end."
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // The checklist card has three variants chosen by mode and profile: high-quality
            // requirements, legacy AR tips and step-based tips.
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Only high-quality capture gets the stricter heading, because its bullets
                    // list requirements rather than tips.
                    Text(
                        if (isHighQuality) "Before you tap Start" else "Quick setup before you begin",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    if (isArMode) {
                        Text(
                            if (isHighQuality) {
                                "• Android 10 or newer is required; TorvaRix stops before recording if it is not\n" +
                                    "• The app asks Android for the best supported 4K60 or 4K30 video profile and uses 140 Mbps when the encoder supports it\n" +
                                    "• Video and price timestamps share one sensor clock; camera intrinsics are captured for each route\n" +
                                    "• The 4K67M companion archive packages video, poses, timestamps, raw sensors, calibration, device coefficients, recording limits, and receipt\n" +
                                    "• Raw data remains locally encrypted on the device if an upload fails"
                            } else {
                                "• Keep the phone in front of you at about chest height\n" +
                                    "• Avoid pointing the camera directly at light or a window\n" +
                                    "• Treasure hunts still make players use steps and pauses"
                            },
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else {
                        Text(
                            "• Hold the phone upright about 30–45 cm from your chest, pointed forward\n" +
                                "• Pause briefly at every intersection, turn, and aisle end\n" +
                                "• Keep walking steadily between marks and avoid sharp pans\n" +
                                "• Treasure hunts still make players use steps and pauses even if the phone tilts a little",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }

            // Non-mappers get no capture-mode choice here and keep whichever mode the view model
            // already holds.
            if (vm.isMapper) {
                Text("Capture mode", style = MaterialTheme.typography.titleMedium)
                // The whole row is clickable and the radio's onClick makes the same call, so
                // tapping either the label or the button selects the option.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { vm.selectArCaptureProfile(ArCaptureProfile.HIGH_QUALITY_SHARED_CAMERA) }
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // This radio reads isHighQuality, which also needs ARCORE mode. It therefore
                    // shows selected only once the view model's mode is ARCORE as well as the
                    // profile being shared-camera.
                    RadioButton(
                        selected = isHighQuality,
                        onClick = { vm.selectArCaptureProfile(ArCaptureProfile.HIGH_QUALITY_SHARED_CAMERA) },
                    )
                    Column(Modifier.padding(start = 8.dp)) {
                        Text("High-quality ARCore video", style = MaterialTheme.typography.bodyLarge)
                        Text(
                            "Experimental; tries 4K60/4K30 high-bitrate video with exact pose timing",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { vm.selectArCaptureProfile(ArCaptureProfile.LEGACY_ARCORE_DATASET) }
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Legacy is selected for any AR state whose profile is not high quality.
                    // Together with the other two radios, exactly one of the three is selected: AR
                    // with high quality, AR without it, or not AR.
                    RadioButton(
                        selected = isArMode && !isHighQuality,
                        onClick = { vm.selectArCaptureProfile(ArCaptureProfile.LEGACY_ARCORE_DATASET) },
                    )
                    Column(Modifier.padding(start = 8.dp)) {
                        Text("Legacy ARCore survey", style = MaterialTheme.typography.bodyLarge)
                        Text(
                            "Established ARCore dataset recorder; use if high-quality mode is rejected",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // The step-based option calls selectMode instead of a profile setter. While the
                // mode is PDR, isHighQuality is false whatever profile is stored.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { vm.selectMode(MappingMode.PDR) }
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(
                        selected = !isArMode,
                        onClick = { vm.selectMode(MappingMode.PDR) },
                    )
                    Column(Modifier.padding(start = 8.dp)) {
                        Text("Step-based fallback", style = MaterialTheme.typography.bodyLarge)
                        Text(
                            "No camera; lower accuracy but works without ARCore",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }

            Text("Store", style = MaterialTheme.typography.titleMedium)
            // The three states exclude each other and are checked in order. Loading is checked
            // first, so a stored error stays hidden while a reload is running.
            if (vm.storesLoading) {
                CircularProgressIndicator()
            } else if (vm.storesError != null) {
                // The branch guard already saw a non-null error. The Elvis fallback only satisfies
                // the compiler, because the property is read a second time.
                Text(vm.storesError ?: "", color = MaterialTheme.colorScheme.error)
                // Retry calls vm.loadStores directly, passed as a function reference.
                OutlinedButton(onClick = vm::loadStores) { Text("Retry") }
            } else {
                // An empty list draws no rows. Start then stays disabled as long as
                // selectedStoreId is null.
                vm.stores.forEachIndexed { index, store ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { vm.selectStore(store.id) }
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(
                            selected = store.id == vm.selectedStoreId,
                            onClick = { vm.selectStore(store.id) },
                        )
                        Column(Modifier.padding(start = 8.dp)) {
                            Text(store.name, style = MaterialTheme.typography.bodyLarge)
                            // Blank parts are dropped before joining, so there are no stray
                            // commas. For example, street "A", city "" and region "C" give "A, C".
                            // If all three are blank the result is empty and the line below is
                            // skipped.
                            val address = listOf(store.street, store.city, store.region).filter { it.isNotBlank() }.joinToString(", ")
                            if (address.isNotBlank()) {
                                Text(
                                    address,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                    // Dividers go only between rows. Comparing with lastIndex leaves no divider
                    // after the final store.
                    if (index != vm.stores.lastIndex) HorizontalDivider()
                }
            }

            // The floor is free text written to vm.floor on every keystroke. It plays no part in
            // whether Start is enabled.
            OutlinedTextField(
                value = vm.floor,
                onValueChange = { vm.floor = it },
                label = { Text("Floor (optional)") },
                placeholder = { Text("e.g. Ground, B1, L2") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The stride field appears only in step-based mode, because the Start rule ignores
            // strideValid when AR mode is on.
            if (!isArMode) {
                OutlinedTextField(
                    value = vm.strideText,
                    onValueChange = { vm.strideText = it },
                    label = { Text("Stride length (m)") },
                    supportingText = { Text("Between 0.3 and 1.2 m") },
                    isError = !strideValid,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Whatever vm.message holds is shown in the error colour whenever it is not null.
            vm.message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Start needs a selected store, plus a valid stride in step-based mode. A click still
            // goes through prepareMapping, and navigation happens only if that returns true. The
            // label reflects three cases: high quality, other AR, and step-based.
            Button(
                onClick = { if (vm.prepareMapping()) onStart() },
                enabled = vm.selectedStoreId != null && (isArMode || strideValid),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (isHighQuality) "Start 4K67M Capture" else if (isArMode) "Start Recording" else "Start Mapping") }

            // Only mappers can open earlier surveys. For other users the button is not drawn at
            // all.
            if (vm.isMapper) {
                OutlinedButton(onClick = onPreviousSurveys, modifier = Modifier.fillMaxWidth()) {
                    Text("Previous Surveys")
                }
            }
        }
    }
}
