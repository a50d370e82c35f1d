/*
 * Compose screen shown when no covered store is nearby. It explains why uploads are blocked and
 * shows the current location fix when the view model has one. It offers a store-suggestion form
 * whose appearance follows vm.suggestionState. The typed name and note stay in this screen until
 * submit hands them to vm.submitSuggestion. A button below the form re-runs vm.beginPreflight in
 * every state.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.torvarix.app.ui.design.TreasurePage

/**
 * Shown when no nearby covered store was found. If the user is standing in a
 * store the map doesn't know about, they can suggest it for review, or re-try
 * preflight after moving inside.
 */
@Composable
fun NoStoreScreen(vm: CaptureViewModel, onClose: () -> Unit) {
    // Name and note live in saveable local state, not the view model, so typed text survives
    // recomposition and configuration changes and only reaches the view model when the button is
    // pressed.
    var name by rememberSaveable { mutableStateOf("") }
    var note by rememberSaveable { mutableStateOf("") }

    TreasurePage(
        title = "No covered store here",
        onBack = onClose,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "Uploads are rewarded, so they only work inside a covered store. " +
                    "If you're standing in a supermarket right now, suggest it below and we'll add it.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )

            vm.fix?.let { fix ->
                val acc = fix.accuracyM?.let { " (±${"%.0f".format(it)} m)" } ?: ""
                // Coordinates are printed to five decimal places.
                Text(
                    "Your fix: ${"%.5f".format(fix.lat)}, ${"%.5f".format(fix.lng)}$acc",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // The state is read once into a local so the when branch, the error cast and both
            // Sending checks below all use the same value within this composition.
            val suggestion = vm.suggestionState
            when (suggestion) {
                // After a successful submit, confirm it rather than re-showing
                // the empty form.
                SuggestionState.Sent -> Text(
                    "Thanks — suggestion sent. We'll review this location.",
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge,
                )
                else -> {
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        label = { Text("Store name (if you know it)") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = note,
                        onValueChange = { note = it },
                        label = { Text("Anything else the team should know") },
                        placeholder = { Text("e.g. exact branch or floor") },
                        modifier = Modifier.fillMaxWidth(),
                    )

                    // The safe cast yields null for every state except Error, so the message
                    // appears only after a failed submit. The form stays editable then, letting
                    // the user change the text and resubmit.
                    val err = suggestion as? SuggestionState.Error
                    if (err != null) {
                        Text(
                            err.message,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }

                    // Submits the current text as-is, even if both fields are empty. The button is
                    // disabled only while Sending, which blocks duplicate submits during a
                    // request.
                    Button(
                        onClick = { vm.submitSuggestion(name, note) },
                        enabled = suggestion != SuggestionState.Sending,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(if (suggestion == SuggestionState.Sending) "Sending…" else "Suggest this store")
                    }
                }
            }

            // This button sits outside the when, so it is shown in every suggestion state,
            // including after a successful send.
            OutlinedButton(onClick = vm::beginPreflight, modifier = Modifier.fillMaxWidth()) {
                Text("I've moved inside a store — check again")
            }
        }
    }
}
