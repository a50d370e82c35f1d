/*
 * Shows the signed-in shopper's active list for the selected Store, along with list switching and
 * management, a search field, the entries in pickup order, and links to the route, hunts and
 * runner orders. When the Store changes, a launched effect reloads the list and the orders. The
 * route is used only when it belongs to the active list. Remembered state (the draft text, the
 * entry being matched, the list being managed and the create flag) is shared between the search
 * field, the entries column and the two name dialogs. addSearchTextToList and
 * startHuntForSearchText are plain functions that change the same draft and matching state and
 * then clear the product search.
 */
package com.torvarix.app.ui

import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.torvarix.app.data.ShoppingListEntryRecord
import com.torvarix.app.data.ShoppingListRecord
import com.torvarix.app.ui.design.ActionRow
import com.torvarix.app.ui.design.PrimaryAction
import com.torvarix.app.ui.design.Shape
import com.torvarix.app.ui.design.Space
import com.torvarix.app.ui.design.TopBarAction
import com.torvarix.app.ui.design.TreasureColors
import com.torvarix.app.ui.design.TreasureEmpty
import com.torvarix.app.ui.design.TreasureIconType
import com.torvarix.app.ui.design.TreasureNotice
import com.torvarix.app.ui.design.TreasurePage

/**
 * My list: the Store's lists (switch, create, rename, delete, share), a search that adds items or
 * picks the product for one, the items themselves, and the way on to the route, the hunts and a
 * runner's order.
 */
@Composable
fun ShoppingListScreen(
    viewModel: ShopperViewModel,
    fulfillmentVM: FulfillmentShopperViewModel,
    onBuildRoute: () -> Unit,
    onHunts: () -> Unit,
    onHuntDetail: (Long) -> Unit,
    onProfile: () -> Unit,
    onFulfillment: () -> Unit,
    onFulfillmentOrder: (Long) -> Unit,
    onOpenRoute: () -> Unit,
) {
    // The context is captured here so the share callback can launch the chooser later.
    val context = LocalContext.current
    // Keyed on the Store id, so the effect reruns whenever the selected Store changes, including
    // when it becomes null.
    LaunchedEffect(viewModel.selectedStore?.id) {
        viewModel.refreshCurrentList()
        fulfillmentVM.refreshOrders(silent = true)
    }
    val list = viewModel.activeList
    val items = list?.entries.orEmpty()
    // A route built for a different list is ignored, so no stops, order or route row come from it.
    val route = viewModel.route?.takeIf { it.shoppingListId == list?.id }
    // When set, the search picks the product for this entry instead of adding a new item. The
    // entries column sets it and the search field reads it.
    val matchingEntryId = remember { mutableStateOf<Long?>(null) }
    val draft = remember { mutableStateOf("") }
    // The list whose rename-or-delete dialog is open; null means the dialog is closed.
    val managedList = remember { mutableStateOf<ShoppingListRecord?>(null) }
    var creatingList by remember { mutableStateOf(false) }

    // Example: 2 of 5 entries completed shows "2/5". An empty list shows no metric.
    TreasurePage(
        title = list?.name ?: "My list",
        metric = if (items.isEmpty()) null else "${items.count { it.completedAt != null }}/${items.size}",
        actions = {
            if (list != null) {
                // createShoppingListShare hands back a URL, which is sent as plain text through
                // the system chooser.
                TopBarAction("Share list", TreasureIconType.Share) {
                    viewModel.createShoppingListShare(list) { url ->
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
                        context.startActivity(Intent.createChooser(send, "Share ${list.name}"))
                    }
                }
            }
        },
    ) {
        // A signed-out shopper sees only the sign-in prompt. The return leaves the page content
        // early, but the dialogs below are still composed.
        if (!viewModel.signedIn) {
            TreasureEmpty(
                TreasureIconType.Person,
                "Sign in to keep your list",
                "Your lists, check-offs and routes are saved to your account.",
                action = { PrimaryAction("Sign in", onProfile, Modifier.fillMaxWidth(), TreasureIconType.Person) },
            )
            return@TreasurePage
        }
        viewModel.listNotice?.let { notice ->
            TreasureNotice(notice, Modifier.clickable(onClick = remember(viewModel) { DismissListNoticeAction(viewModel) }))
            Spacer(Modifier.height(Space.sm))
        }
        // The list and route errors each get their own notice, in that order. Null errors are
        // dropped.
        listOfNotNull(viewModel.listError, viewModel.routeError).forEach { error ->
            TreasureNotice(error, error = true)
            Spacer(Modifier.height(Space.sm))
        }
        // The sync error can be tapped away only when the view model marks it dismissible.
        // Otherwise a plain Modifier makes it inert.
        viewModel.progressSyncError?.let { error ->
            TreasureNotice(
                error,
                if (viewModel.progressSyncErrorDismissible) {
                    Modifier.clickable(onClick = remember(viewModel) { DismissProgressSyncErrorAction(viewModel) })
                } else {
                    Modifier
                },
                error = true,
            )
            Spacer(Modifier.height(Space.sm))
        }

        // The list chips scroll sideways, so any number of lists fits in one row.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
            viewModel.visibleShoppingLists.forEach { shoppingList ->
                val selected = shoppingList.id == list?.id
                Surface(
                    modifier = Modifier.clickable { viewModel.selectShoppingList(shoppingList.id) },
                    shape = Shape.pill,
                    color = if (selected) TreasureColors.blueSoft else TreasureColors.paper,
                    border = BorderStroke(1.dp, if (selected) TreasureColors.blue else TreasureColors.line),
                ) { ShoppingListRowContent(shoppingList, selected, managedList)() }
            }
            // This chip only raises creatingList. The dialog further down does the work.
            Surface(
                modifier = Modifier.clickable { creatingList = true },
                shape = Shape.pill,
                color = TreasureColors.creamDeep,
            ) { Text("+ New list", Modifier.padding(horizontal = 14.dp, vertical = 9.dp), style = MaterialTheme.typography.labelMedium) }
        }
        Spacer(Modifier.height(Space.lg))

        ListSearchField(viewModel, items, draft, matchingEntryId, onHuntDetail)
        Spacer(Modifier.height(Space.md))

        // Initial loading is checked first. Example: loading with zero items shows the spinner,
        // not the empty text.
        val placeholder = when {
            viewModel.listInitialLoading -> ListItemsPlaceholder.Spinner
            items.isEmpty() -> ListItemsPlaceholder.EmptyText
            else -> ListItemsPlaceholder.None
        }
        when (placeholder) {
            ListItemsPlaceholder.Spinner -> CircularProgressIndicator()
            ListItemsPlaceholder.EmptyText -> Text(
                "Your list is empty. Search above to add items.",
                color = TreasureColors.inkSoft,
                style = MaterialTheme.typography.bodyMedium,
            )
            ListItemsPlaceholder.None -> {
                // bulkCompletionAction may return null, in which case no button shows. Otherwise
                // the button sets every entry's completion to action.completed.
                bulkCompletionAction(items)?.let { action ->
                    TextButton(onClick = { viewModel.setAllEntriesCompleted(action.completed) }) { Text(action.label) }
                }
                // Entries are sorted into pickup order from the route stops. The map lets each row
                // find its stop by entry id, and associateBy keeps the last stop when two share an
                // entry.
                ShoppingListEntriesColumn(
                    items = shoppingEntriesInPickupOrder(items, route?.stops.orEmpty()),
                    vm = viewModel,
                    routeStopsByEntryId = route?.stops.orEmpty().associateBy { it.shoppingListEntryId },
                    onOpenHunt = onHuntDetail,
                    matchingEntryId = matchingEntryId,
                    draft = draft,
                )
            }
        }

        Spacer(Modifier.height(Space.xl))
        // Disabled on an empty list or while a route is being built. The label shows the busy
        // state.
        PrimaryAction(
            if (viewModel.routeBusy) "Building route…" else "Build my route",
            onBuildRoute,
            Modifier.fillMaxWidth(),
            TreasureIconType.Map,
            enabled = items.isNotEmpty() && !viewModel.routeBusy,
        )
        // Shown only when the route belongs to this list (see route above).
        if (route != null) {
            Spacer(Modifier.height(Space.sm))
            ActionRow("My route", "Pick or skip each stop", TreasureIconType.Arrow, onOpenRoute)
        }
        Spacer(Modifier.height(Space.md))
        ActionRow("Hunts at this Store", "Shoppers finding items nobody can place", TreasureIconType.Hunt, onHunts)
        Spacer(Modifier.height(Space.sm))
        ActionRow("Have a runner shop this list", "Set rules per item and get a quote", TreasureIconType.Person, onFulfillment)
        // Only orders for the active list are shown. A blank reference falls back to the id, for
        // example id 42 gives "Order #42".
        fulfillmentVM.orders.filter { it.shoppingListId == list?.id }.forEach { order ->
            Spacer(Modifier.height(Space.sm))
            ActionRow("Order ${order.orderReference.ifBlank { "#${order.id}" }}", order.status, TreasureIconType.List, { onFulfillmentOrder(order.id) })
        }
    }

    // The dialog closes right after createShoppingList is called, without waiting for its result.
    if (creatingList) {
        ListNameDialog(
            title = "New list",
            initialName = "",
            confirmLabel = "Create",
            onConfirm = { name -> viewModel.createShoppingList(name); creatingList = false },
            onDismiss = { creatingList = false },
        )
    }
    // A null confirmLabel makes the dialog use busy-aware save text, and onDelete adds the delete
    // button. Both actions close the dialog at once.
    managedList.value?.let { managed ->
        ListNameDialog(
            title = "Rename or delete",
            initialName = managed.name,
            confirmLabel = null,
            onConfirm = { name -> viewModel.renameShoppingList(managed, name); managedList.value = null },
            onDismiss = { managedList.value = null },
            busy = viewModel.listEditBusy,
            onDelete = { viewModel.deleteShoppingList(managed); managedList.value = null },
        )
    }
}

/**
 * The search field over the list. With an entry picked for matching ([matchingEntryId]) a product
 * becomes that entry's choice; otherwise products and plain text are added as new items.
 */
@Composable
private fun ListSearchField(
    viewModel: ShopperViewModel,
    items: List<ShoppingListEntryRecord>,
    draft: MutableState<String>,
    matchingEntryId: MutableState<Long?>,
    onOpenHunt: (Long) -> Unit,
) {
    // Resolved from items on each composition. If the matched entry has left the list, the field
    // falls back to adding items.
    val matchingEntry = items.firstOrNull { it.id == matchingEntryId.value }
    // Every keystroke both updates the draft and starts a product search.
    OutlinedTextField(
        value = draft.value,
        onValueChange = {
            draft.value = it
            viewModel.searchProducts(it)
        },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        placeholder = { Text(if (matchingEntry != null) "Find a product for ${matchingEntry.queryText}" else "Add an item") },
    )
    // With an empty draft, the buttons, status and suggestions below are not shown.
    if (draft.value.isEmpty()) return
    Row(horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
        // "Add" is offered only when not matching an entry. The label shows the trimmed text.
        if (matchingEntry == null) {
            // The remembered action captures draft and matchingEntryId, which are remembered
            // states themselves, so the same objects stay valid.
            TextButton(onClick = remember(viewModel) { AddSearchTextToListAction(viewModel, draft, matchingEntryId) }) {
                Text("Add “${draft.value.trim()}”")
            }
        }
        // Disabled while the view model holds a pending hunt request query, which blocks a second
        // request.
        TextButton(
            onClick = StartHuntForSearchTextAction(items, viewModel, matchingEntryId, onOpenHunt, draft),
            enabled = viewModel.huntRequestQuery == null,
        ) { Text("Ask shoppers to find it") }
        // Cancel resets both the draft and the matching target, then clears the suggestions.
        TextButton(onClick = {
            draft.value = ""
            matchingEntryId.value = null
            ClearProductSearchRef(viewModel)()
        }) { Text("Cancel") }
    }
    when {
        // Loading is checked before the error, so a stale error stays hidden during a new search.
        viewModel.productSearchLoading -> Text("Searching…", color = TreasureColors.inkSoft)
        viewModel.productSearchError != null -> TreasureNotice(viewModel.productSearchError.orEmpty(), error = true)
    }
    // Remembered per view model so each suggestion row reuses one chooser.
    val choose = remember(viewModel) { ChooseEntryProductRef(viewModel) }
    viewModel.productSuggestions.forEach { product ->
        ActionRow(
            product.name,
            listOf(product.brand, product.category).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { "In this Store" },
            TreasureIconType.Plus,
            {
                // A suggestion becomes the matched entry's product when one is being matched, and
                // is added as a new item otherwise. Either way the search resets.
                if (matchingEntry != null) choose(matchingEntry, product) else viewModel.addProduct(product)
                draft.value = ""
                matchingEntryId.value = null
                viewModel.clearProductSearch()
            },
        )
        Spacer(Modifier.height(Space.xs))
    }
}

/** Adds the search text as a new item and clears the search. */
internal fun addSearchTextToList(
    vm: ShopperViewModel,
    draft: MutableState<String>,
    matchingEntryId: MutableState<Long?>,
) {
    // The entry is added before the draft is cleared, because addEntry reads draft.value.
    vm.addEntry(draft.value)
    draft.value = ""
    matchingEntryId.value = null
    vm.clearProductSearch()
}

/**
 * Starts a hunt for what the search names: the entry being matched, or the item whose text it is;
 * other text goes to the Store as a hunt request. The hunt opens when it is ready.
 */
internal fun startHuntForSearchText(
    items: List<ShoppingListEntryRecord>,
    vm: ShopperViewModel,
    matchingEntryId: MutableState<Long?>,
    onOpenHunt: (Long) -> Unit,
    draft: MutableState<String>,
) {
    // The matched entry comes first. Otherwise an item whose text equals the trimmed search
    // ignoring case is used, for example "milk " finds "Milk".
    val entry = items.firstOrNull { it.id == matchingEntryId.value }
        ?: items.firstOrNull { it.queryText.equals(draft.value.trim(), ignoreCase = true) }
    // A known entry gets its own hunt. Text that matches no entry becomes a Store hunt request.
    // Both open the hunt through the callback.
    if (entry != null) {
        vm.startHunt(entry) { hunt -> onOpenHunt(hunt.id) }
    } else {
        vm.requestHuntFor(draft.value) { hunt -> onOpenHunt(hunt.id) }
    }
    // The search is cleared at once, without waiting for the hunt callback.
    draft.value = ""
    matchingEntryId.value = null
    vm.clearProductSearch()
}

/** Name a new list, or rename one ([onDelete] given: the dialog also deletes it). */
@Composable
private fun ListNameDialog(
    title: String,
    initialName: String,
    confirmLabel: String?,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
    busy: Boolean = false,
    onDelete: (() -> Unit)? = null,
) {
    // remember has no key, so initialName seeds the field only once while the dialog stays shown.
    var name by remember { mutableStateOf(initialName) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                singleLine = true,
                label = { Text("List name") },
            )
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(name) }, enabled = !busy) {
                // Confirm is disabled while busy. With no confirmLabel, the save text reflects the
                // busy state.
                if (confirmLabel != null) Text(confirmLabel) else with(ManageListDialogSaveButtonText(busy)) { invoke() }
            }
        },
        dismissButton = {
            Row {
                // The delete button appears only when onDelete is given, that is, for an existing
                // list.
                if (onDelete != null) {
                    TextButton(onClick = onDelete, enabled = !busy) { with(ManageListDialogDeleteButtonText(busy)) { invoke() } }
                }
                TextButton(onClick = onDismiss) { Text("Cancel") }
            }
        },
    )
}
