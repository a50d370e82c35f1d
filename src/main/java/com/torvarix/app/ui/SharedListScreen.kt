/*
 * Shows a shared shopping list opened from a token. It asks the view model to load a preview and
 * reports the preview's store upward. It then draws a loading, preview or error state from the
 * view model's fields. The copy button either copies the list through the view model or asks the
 * user to sign in.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.torvarix.app.data.ShoppingListSharePreviewRecord
import com.torvarix.app.ui.design.ActionStyle
import com.torvarix.app.ui.design.PrimaryAction
import com.torvarix.app.ui.design.TreasureColors
import com.torvarix.app.ui.design.TreasureIconType
import com.torvarix.app.ui.design.TreasurePage

@Composable
fun SharedListScreen(
    vm: ShopperViewModel,
    token: String,
    signedIn: Boolean,
    onRequireSignIn: () -> Unit,
    onCopied: () -> Unit,
    onStoreResolved: (Long) -> Unit,
    onBack: () -> Unit,
) {
    // Keyed on token, so the load runs again only when a different token arrives, not on every
    // recomposition.
    LaunchedEffect(token) { vm.loadSharedList(token) }
    val preview = vm.sharedListPreview
    // Keyed on storeId, so onStoreResolved fires once for each distinct store; while the preview
    // is null the key is null and nothing is reported.
    LaunchedEffect(preview?.storeId) {
        preview?.let { onStoreResolved(it.storeId) }
    }

    TreasurePage(
        title = "Shared list",
        metric = preview?.entries?.let { "${it.size} items" },
        scrollable = false,
        onBack = onBack,
    ) {
        // Branch order matters: loading wins over a preview, and a preview wins over an error, so
        // the error branch shows only when no preview exists. If no branch holds, only the
        // trailing error check below can draw anything.
        when {
            vm.sharedListLoading -> {
                Row(Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(strokeWidth = 2.dp)
                    Text("Loading shared list...", Modifier.padding(start = 12.dp))
                }
            }
            preview != null -> {
                Text(preview.listName, style = MaterialTheme.typography.headlineMedium)
                Text(preview.storeName, color = TreasureColors.inkSoft, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(18.dp))
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = TreasureColors.paper,
                    border = BorderStroke(1.dp, TreasureColors.line),
                ) {
                    SharedListPreviewContent(preview)
                }
                Spacer(Modifier.height(20.dp))
                Text(
                    "You will receive your own copy. Changes will not affect the sender's list.",
                    color = TreasureColors.inkSoft,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(14.dp))
                // Busy state is checked before sign-in state, so a signed-in user who is copying
                // sees "Copying list..." rather than the add label.
                val label = when {
                    vm.sharedListCopyBusy -> "Copying list..."
                    signedIn -> "Add a copy to my lists"
                    else -> "Sign in to copy this list"
                }
                // The click lambda is remembered with every value it captures as a key, so a
                // change to signedIn or either callback builds a new lambda instead of keeping a
                // stale one. The button is disabled while a copy is busy, so a tap cannot start a
                // second copy.
                PrimaryAction(
                    label,
                    remember(signedIn, vm, token, onCopied, onRequireSignIn) {
                        {
                            if (signedIn) vm.copySharedList(token, onCopied) else onRequireSignIn()
                        }
                    },
                    Modifier.fillMaxWidth(),
                    icon = TreasureIconType.Plus,
                    style = ActionStyle.Primary,
                    enabled = !vm.sharedListCopyBusy,
                )
            }
            vm.sharedListError != null -> {
                // orEmpty is needed because a view model property cannot be smart-cast after the
                // null check above, even though this branch is reached only with a non-null error.
                Text(vm.sharedListError.orEmpty(), color = MaterialTheme.colorScheme.error)
                Spacer(Modifier.height(14.dp))
                PrimaryAction(
                    "Try again",
                    remember(vm, token) { { vm.loadSharedList(token) } },
                    Modifier.fillMaxWidth(),
                )
            }
        }
        // Covers the case the when skips, an error together with a preview, by showing the error
        // under the copy button.
        vm.sharedListError?.let {
            if (preview != null) {
                Spacer(Modifier.height(12.dp))
                Text(it, color = MaterialTheme.colorScheme.error)
            }
        }
    }
}

/** The shared list's items as the sender left them; checked items are struck through. */
@Composable
private fun SharedListPreviewContent(preview: ShoppingListSharePreviewRecord) {
    Column(Modifier.padding(16.dp)) {
        // The empty message replaces the rows, since forEach below draws nothing for an empty
        // list.
        if (preview.entries.isEmpty()) {
            Text("This list is empty.", color = TreasureColors.inkSoft, style = MaterialTheme.typography.bodyMedium)
        }
        // The quantity suffix appears only above 1: quantity 3 shows "milk × 3", while quantity 1
        // shows just "milk".
        preview.entries.forEach { entry ->
            Text(
                if (entry.quantity > 1) "${entry.queryText} × ${entry.quantity}" else entry.queryText,
                modifier = Modifier.padding(vertical = 4.dp),
                style = MaterialTheme.typography.bodyMedium,
                textDecoration = if (entry.completed) TextDecoration.LineThrough else null,
            )
        }
    }
}
