/*
 * Wraps content in a SwipeToDismissBox that accepts only an end-to-start swipe, and turns a
 * finished swipe into a confirmation dialog instead of an immediate delete. The dialog shows while
 * the box state rests at EndToStart. Each answer calls onDelete only on confirm, then resets the
 * state in a coroutine, which hides the dialog on the next composition.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torvarix.app.ui.design.TreasureColors
import kotlinx.coroutines.launch

/**
 * A row that a swipe to the left offers to delete. The swipe asks first ("Delete …?"); cancelling
 * slides the row back.
 */
@Composable
fun SwipeToDeleteRow(
    confirmMessage: String,
    onDelete: () -> Unit,
    content: @Composable () -> Unit,
) {
    val state = rememberSwipeToDismissBoxState()
    // reset() is a suspend function and the dialog's callbacks are not, so the answer launches it
    // in this composition-bound scope.
    val scope = rememberCoroutineScope()
    // Read from currentValue, not from the drag in progress, so the question appears only once the
    // swipe has settled past the threshold and goes away when reset() returns the value to
    // Settled.
    val asking = state.currentValue == SwipeToDismissBoxValue.EndToStart
    SwipeToDismissBox(
        state = state,
        enableDismissFromStartToEnd = false,
        backgroundContent = {
            if (state.dismissDirection == SwipeToDismissBoxValue.EndToStart) Box(
                Modifier.fillMaxSize().background(MaterialTheme.colorScheme.error).padding(horizontal = 20.dp),
                contentAlignment = Alignment.CenterEnd,
            ) { Text("Delete", color = TreasureColors.paper) }
        },
    ) { content() }
    if (asking) {
        // Whatever the answer, the row slides back: a deleted entry then leaves the list.
        val answer = { delete: Boolean ->
            if (delete) onDelete()
            scope.launch { state.reset() }
            Unit
        }
        // Tapping outside or pressing back goes through onDismissRequest and counts as Cancel.
        AlertDialog(
            onDismissRequest = { answer(false) },
            confirmButton = { TextButton(onClick = { answer(true) }) { Text("Delete") } },
            dismissButton = { TextButton(onClick = { answer(false) }) { Text("Cancel") } },
            text = { Text("Delete “$confirmMessage”?") },
        )
    }
}
