/*
 * Renders the last capture step from the view model's uploadState: a spinner while the upload is
 * still running, then one result layout for each finished state. Success and the two Hunt error
 * states share one layout: the saved photo, a confirmed map pin, and a details card built from the
 * returned ItemRecord, with the store name taken from vm.store. Retry buttons call back into the
 * view model, while navigation goes through the caller's lambdas. SavedPhoto loads a scaled bitmap
 * in the background, keyed on the URI, and DetailRow lays out each label and value pair in the
 * card.
 */
package com.torvarix.app.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.torvarix.app.data.ItemRecord
import com.torvarix.app.data.StoreMapPoint
import com.torvarix.app.ui.design.TreasurePage
import com.torvarix.app.util.loadScaledBitmap
import com.torvarix.app.util.formatCents
import kotlin.text.trim

/** Step 3 of 3: shows upload progress and the saved report. */
@Composable
fun UploadScreen(
    vm: CaptureViewModel,
    onBackToForm: () -> Unit,
    onRecordAnother: () -> Unit,
    onClose: () -> Unit,
    onRequireSignIn: () -> Unit,
    onOpenHunt: (Long) -> Unit,
) {
    // Held in a local val so the when below can smart-cast it, which lets each branch read that
    // subtype's own fields, such as message, record or huntId.
    val state = vm.uploadState
    // These five states must match the result branches of the when. A state left out of this list
    // still gets its branch, but the page title would read "Uploading" over a result.
    val finished = state is UploadState.Success || state is UploadState.HuntLinkError ||
        state is UploadState.HuntCloseError ||
        state is UploadState.Error || state is UploadState.LoginRequired
    TreasurePage(
        title = if (finished) "Your report" else "Uploading",
        metric = "Step 3 of 3",
        onBack = onClose
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            when (state) {
                is UploadState.Success -> {
                    Text(
                        when {
                            state.selfFoundHuntId != null -> "Hunt closed"
                            state.submittedHuntId != null -> "Submitted to Hunt"
                            else -> "Saved"
                        },
                        style = MaterialTheme.typography.headlineMedium,
                    )
                    Spacer(Modifier.height(16.dp))
                    SavedEvidence(vm, state.record)
                    Spacer(Modifier.height(16.dp))
                    RecordCard(state.record, storeName = vm.store?.name)
                    Spacer(Modifier.height(24.dp))
                    // Uses the same order as the heading. With selfFoundHuntId 7 and
                    // submittedHuntId 9, the button opens Hunt 7. With both null, it offers
                    // "Record another" instead.
                    val huntId = state.selfFoundHuntId ?: state.submittedHuntId
                    if (huntId != null) {
                        Button(onClick = { onOpenHunt(huntId) }, modifier = Modifier.fillMaxWidth()) {
                            Text("Back to Hunt")
                        }
                    } else {
                        Button(onClick = onRecordAnother, modifier = Modifier.fillMaxWidth()) {
                            Text("Record another")
                        }
                    }
                }
                is UploadState.HuntCloseError -> {
                    Text("Sighting saved", style = MaterialTheme.typography.headlineSmall)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Your scanned sighting is safe, but the Hunt is still open: ${state.message}",
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(20.dp))
                    SavedEvidence(vm, state.record)
                    Spacer(Modifier.height(16.dp))
                    RecordCard(state.record, storeName = vm.store?.name)
                    Spacer(Modifier.height(20.dp))
                    // The retry work is left to the view model. This screen only shows its outcome
                    // once vm.uploadState moves to a new state.
                    Button(onClick = vm::retryHuntClose, modifier = Modifier.fillMaxWidth()) {
                        Text("Retry")
                    }
                    Spacer(Modifier.height(8.dp))
                    // Opens the Hunt named by the error state itself, not the IDs used in the
                    // Success branch.
                    OutlinedButton(
                        onClick = { onOpenHunt(state.huntId) },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Open Hunt") }
                }
                is UploadState.HuntLinkError -> {
                    Text("Sighting saved", style = MaterialTheme.typography.headlineSmall)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "The community sighting is safe, but it was not attached to the Hunt: ${state.message}",
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(20.dp))
                    SavedEvidence(vm, state.record)
                    Spacer(Modifier.height(16.dp))
                    RecordCard(state.record, storeName = vm.store?.name)
                    Spacer(Modifier.height(20.dp))
                    // Same layout as the Hunt-close error, but the retry re-attempts attaching the
                    // sighting to the Hunt rather than closing it.
                    Button(onClick = vm::retryHuntLink, modifier = Modifier.fillMaxWidth()) {
                        Text("Retry")
                    }
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(
                        onClick = { onOpenHunt(state.huntId) },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Open Hunt") }
                }
                is UploadState.Error -> {
                    Text(
                        "Upload failed",
                        style = MaterialTheme.typography.headlineSmall,
                        color = MaterialTheme.colorScheme.error
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        state.message,
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(24.dp))
                    // Returns to the form instead of retrying in place. Unlike the Hunt errors,
                    // this state carries no record, so there is no evidence or details card to
                    // show.
                    Button(onClick = onBackToForm, modifier = Modifier.fillMaxWidth()) {
                        Text("Try again")
                    }
                }
                is UploadState.LoginRequired -> {
                    Text("Sign-in required", style = MaterialTheme.typography.headlineSmall)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Your photo and report are saved. Sign in to finish uploading them.",
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(24.dp))
                    // Sign-in is handed to the caller. The message tells the user their photo and
                    // report are saved, so signing in is meant to resume the upload.
                    Button(onClick = onRequireSignIn, modifier = Modifier.fillMaxWidth()) {
                        Text("Sign in")
                    }
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(onClick = onBackToForm, modifier = Modifier.fillMaxWidth()) {
                        Text("Back")
                    }
                }
                else -> {
                    CircularProgressIndicator()
                    Spacer(Modifier.height(16.dp))
                    Text(
                        "Uploading…",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}

@Composable
private fun SavedEvidence(vm: CaptureViewModel, record: ItemRecord) {
    // The photo comes from the view model's current imageUri, not from the record.
    SavedPhoto(vm.imageUri)
    // Only show the indoor map if the record has no map or refers to this one.
    val map = vm.indoorMap?.takeIf { it.id == record.storeMapId || record.storeMapId == null }
    // Coordinates saved on the record take priority over the live selection. If either mapX or
    // mapY is null, the point falls back to vm.indoorMapSelection, which may also be null.
    val point = if (record.mapX != null && record.mapY != null) {
        StoreMapPoint(record.mapX.toDouble(), record.mapY.toDouble())
    } else vm.indoorMapSelection?.point
    // Both values are needed. Without them the heading is skipped along with the map, so no empty
    // section appears.
    if (map != null && point != null) {
        Spacer(Modifier.height(16.dp))
        Text(
            "Confirmed shelf location",
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(8.dp))
        IndoorLocationMap(map, point, confirmed = true)
    }
}

@Composable
private fun SavedPhoto(uri: Uri?) {
    val context = LocalContext.current
    // produceState starts at null and restarts its producer whenever uri changes. A null uri
    // leaves the value null, so nothing is drawn, and the image appears only after the loader
    // returns a bitmap.
    val bmp by produceState<Bitmap?>(null, uri) {
        value = uri?.let { loadScaledBitmap(context, it) }
    }
    // If the load yields null, no placeholder is drawn and the layout simply has no photo.
    bmp?.let {
        Image(
            bitmap = it.asImageBitmap(),
            contentDescription = "Saved item photo",
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 280.dp),
            contentScale = ContentScale.Fit
        )
    }
}

@Composable
private fun RecordCard(record: ItemRecord, storeName: String?) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The ID row is always present. The rows after it are shown only when their field has
            // a value.
            DetailRow("ID", record.id.toString())
            // Shows the GTIN, falling back to the SKU when the GTIN is an empty string.
            DetailRow("Barcode", record.gtin.ifEmpty { record.sku })
            // A passed-in name wins. Otherwise storeId 42 gives "#42", and if both are null the
            // Store row is left out.
            val store = storeName ?: record.storeId?.let { "#$it" }
            if (store != null) DetailRow("Store", store)
            if (record.name.isNotEmpty()) DetailRow("Name", record.name)
            record.priceCents?.let {
                // With an empty currency the template would end in a space, which trim removes.
                // With no price at all, the row is skipped.
                DetailRow("Price", "${formatCents(it)} ${record.currency}".trim())
            }
            if (record.floor.isNotEmpty()) DetailRow("Floor", record.floor)
            // Availability text replaces the sold-out flag. The yes/no row appears only when
            // availability is empty.
            if (record.availability.isNotEmpty()) {
                DetailRow("Availability", record.availability)
            } else {
                DetailRow("Sold out", if (record.soldOut) "yes" else "no")
            }
            // The timestamp is shown exactly as stored on the record, with no formatting.
            DetailRow("Created", record.createdAt)
        }
    }
}

@Composable
private fun DetailRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // The label takes 30% of the row width, and the value gets the rest. Long values wrap
        // inside that space while the label stays aligned to the top.
        Text(
            label,
            modifier = Modifier.fillMaxWidth(0.3f),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}
