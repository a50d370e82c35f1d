/*
 * Renders the second step of a capture flow, where the user reviews a scanned find and then
 * submits it. ConfirmScreen reads and writes CaptureViewModel properties directly, so each edit
 * lands in view-model state and the screen recomposes from it. The price and GTIN checks are
 * recomputed on every composition. IndoorPointSelector picks a loading, map or error view and runs
 * the select-then-confirm sequence for the indoor dot. The submit button is enabled only when
 * several view-model conditions hold together, and sign-in is offered as an optional banner.
 */
package com.torvarix.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.torvarix.app.auth.AuthViewModel
import com.torvarix.app.data.StoreRecord
import com.torvarix.app.ui.design.TreasurePage
import com.torvarix.app.ui.design.TreasureSwitch
import com.torvarix.app.util.isValidGtin
import com.torvarix.app.util.loadScaledBitmap
import com.torvarix.app.util.parsePriceToCents

@Composable
fun ConfirmScreen(
    vm: CaptureViewModel,
    authVM: AuthViewModel,
    onRescan: () -> Unit,
    onSubmit: () -> Unit,
) {
    val context = LocalContext.current
    // produceState restarts whenever vm.imageUri changes and begins at null, so the spinner
    // placeholder shows until loadScaledBitmap returns. A null URI leaves the value null, and the
    // placeholder then stays.
    val bitmap by produceState<Bitmap?>(null, vm.imageUri) {
        value = vm.imageUri?.let { loadScaledBitmap(context, it) }
    }
    // A blank price counts as valid, so the price is optional. Non-blank text must parse: for
    // example, if parsePriceToCents returns null for "abc", the field shows an error and
    // submission is blocked.
    val priceValid = vm.priceText.isBlank() || parsePriceToCents(vm.priceText) != null
    // The SKU is trimmed before the check-digit test. The field is read-only, so only a rescan can
    // change the result.
    val skuValid = isValidGtin(vm.sku.trim())

    TreasurePage(
        title = "Confirm details",
        metric = "Step 2 of 3",
        onBack = onRescan,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            val store = vm.store
            // The store card appears only when vm.store is set. Nothing else on the screen depends
            // on it.
            if (store != null) {
                Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.secondaryContainer) { StoreDetails(store) }
            }
            val displayBitmap = bitmap
            if (displayBitmap != null) {
                Image(
                    displayBitmap.asImageBitmap(), "Captured photo", Modifier
                        .fillMaxWidth()
                        .heightIn(max = 280.dp),
                    contentScale = ContentScale.Fit,
                )
            } else {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(200.dp),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator() }
            }

            // The value-change callback does nothing and the field is read-only, so the SKU can
            // only come from the barcode scan. onRescan is the only way to replace it.
            OutlinedTextField(vm.sku, {}, Modifier.fillMaxWidth(), singleLine = true,
                readOnly = true,
                label = { Text("Product SKU / GTIN (from barcode)") },
                supportingText = {
                    Text(if (!skuValid) "Barcode did not pass GTIN check digit validation; rescan required."
                    else "Barcode passed GTIN check digit validation.")
                }, isError = !skuValid)
            OutlinedButton(onRescan, Modifier.fillMaxWidth()) { Text("Retake photo and scan barcode") }

            OutlinedTextField(vm.name, { vm.name = it }, Modifier.fillMaxWidth(), singleLine = true,
                label = { Text("Product name") })
            Row(verticalAlignment = Alignment.Top) {
                // The error flag and the helper text both follow priceValid. Passing null for
                // supportingText when the price is valid drops the helper slot entirely.
                OutlinedTextField(vm.priceText, { vm.priceText = it }, Modifier.weight(1f),
                    label = { Text("Price") }, singleLine = true, isError = !priceValid,
                    supportingText = if (!priceValid) {
                        { Text("Enter a valid price") }
                    } else null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                Spacer(Modifier.width(8.dp))
                // Input is uppercased on every keystroke, so typing "eur" stores "EUR". No length
                // or code check is applied here.
                OutlinedTextField(vm.currency, { vm.currency = it.uppercase() }, Modifier.width(110.dp),
                    label = { Text("Currency") }, singleLine = true)
            }
            // Floor edits go through vm.updateFloor instead of a direct property write, unlike the
            // other text fields.
            OutlinedTextField(
                vm.floor,
                vm::updateFloor,
                Modifier.fillMaxWidth(),
                label = { Text("Store floor") },
                placeholder = { Text("e.g. Ground floor") },
                singleLine = true,
            )

            IndoorPointSelector(vm)

            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically) {
                Text("Shelf empty (sold out)", style = MaterialTheme.typography.bodyLarge)
                TreasureSwitch(vm.soldOut, { vm.soldOut = it })
            }

            // The banner shows only while there is no signed-in user. Taps are ignored while
            // authVM.busy is true, so a sign-in already in progress is not started again.
            if (authVM.user == null) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.tertiaryContainer,
                    onClick = { if (!authVM.busy) authVM.signIn(context) },
                ) { SignInBanner(authVM) }
            }

            // Submission requires all of the following: a valid GTIN, a valid or blank price, a
            // location fix, no indoor map still loading, and no upload in progress. A missing
            // indoor map does not block submission, but a loaded map does until the dot is
            // confirmed. For example, with a map loaded and indoorLocationConfirmed false, the
            // button stays disabled.
            Button(
                onClick = onSubmit,
                enabled = skuValid && priceValid && vm.fix != null &&
                        !vm.indoorMapLoading &&
                        (vm.indoorMap == null || vm.indoorLocationConfirmed) &&
                        vm.uploadState != UploadState.Uploading,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Submit find")
            }
        }
    }
}

@Composable
private fun IndoorPointSelector(vm: CaptureViewModel) {
    // The map is read once into a local so the when branch below can smart-cast it to non-null.
    val map = vm.indoorMap
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Indoor shelf location", style = MaterialTheme.typography.titleSmall)
            Text(
                "GPS verifies the store, but it cannot reliably identify an indoor aisle. Tap the walkable aisle beside the shelf, then confirm the dot.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // Branch order matters: the loading state wins even if an older map is still present.
            // The error view is shown only when nothing is loading and no map exists.
            when {
                vm.indoorMapLoading -> Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                    Text("Loading approved map…")
                }

                map != null -> {
                    // Taps report a point through vm.selectIndoorMapPoint. The map is drawn from
                    // the current selection and the confirmed flag, so both come from view-model
                    // state.
                    IndoorLocationMap(
                        record = map,
                        point = vm.indoorMapSelection?.point,
                        confirmed = vm.indoorLocationConfirmed,
                        onPointSelected = vm::selectIndoorMapPoint,
                    )
                    // The message switches on the confirmed flag. The confirmed text names
                    // map.floor from the loaded record, not the floor the user typed.
                    Text(
                        if (vm.indoorLocationConfirmed) "Location confirmed on ${map.floor}. Tap the map to adjust it."
                        else "The starting dot is at the entrance. Move it to the shelf aisle.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The button is enabled only when a point has been selected and is not yet
                    // confirmed. After confirming, it stays disabled and shows "Location
                    // confirmed" until the view model clears the flag.
                    Button(
                        onClick = vm::confirmIndoorMapPoint,
                        enabled = vm.indoorMapSelection != null && !vm.indoorLocationConfirmed,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(if (vm.indoorLocationConfirmed) "Location confirmed" else "Confirm dot location") }
                }

                else -> {
                    // The view model's error message is shown when there is one. Otherwise a
                    // generic notice appears, and the retry button calls vm.refreshIndoorMap.
                    Text(
                        vm.indoorMapError ?: "No approved map loaded for this floor.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    OutlinedButton(vm::refreshIndoorMap, modifier = Modifier.fillMaxWidth()) {
                        Text("Retry indoor map")
                    }
                }
            }
        }
    }
}

/** The store the preflight resolved from the location fix. */
@Composable
private fun StoreDetails(store: StoreRecord) {
    Column(Modifier.padding(12.dp)) {
        Text("GPS confirmation", style = MaterialTheme.typography.labelMedium)
        // A blank store name falls back to the numeric id, so a store with id 42 and no name shows
        // "Store #42".
        Text(store.name.ifBlank { "Store #${store.id}" }, style = MaterialTheme.typography.titleMedium)
        // The chain line is omitted when blank, so the card shrinks to two lines.
        if (store.chain.isNotBlank()) Text(store.chain, style = MaterialTheme.typography.bodySmall)
    }
}

/** Tapping the surrounding banner signs in; the find uploads either way. */
@Composable
private fun SignInBanner(authVM: AuthViewModel) {
    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Sign in to earn points", style = MaterialTheme.typography.titleSmall)
            Text(
                authVM.error ?: "Your find is saved either way. Signed-in finds earn points and can be sent to a Hunt.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The spinner appears only while a sign-in is in progress. The outer surface uses the same
        // busy flag to ignore taps.
        if (authVM.busy) {
            Spacer(Modifier.width(8.dp))
            CircularProgressIndicator(strokeWidth = 2.dp)
        }
    }
}
