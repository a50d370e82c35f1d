/*
 * Asks the user to confirm repeating a completed trip, showing how many items the new trip will
 * hold. The dialog keeps no state and only reports the choice through its two callbacks.
 */
package com.torvarix.app.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun RepeatTripConfirmationDialog(
    itemCount: Int,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Dismissing from outside the dialog calls the same onDismiss as Cancel, so callers cannot
    // tell the two apart.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) { Text("Repeat") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Repeat this trip?") },
        text = {
            Text(
                "This starts a new trip with all $itemCount items unchecked. " +
                    "Your completed trip stays in history.",
            )
        },
    )
}
