/*
 * Lists the shopper's Runner orders, newest first via NewestOrderFirstComparator, and offers a new
 * order for the active list. On entry it starts observing the order list through the view model
 * and hands the view model's beginPolling and endPolling to LifecyclePolling. A signed-out shopper
 * sees only a sign-in gate. A signed-in shopper sees the order button, any view model error, then
 * either an empty state or an "Orders" title. One row follows for each order, and tapping a row
 * passes that order's id to onOrderClick.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torvarix.app.data.FulfillmentOrderRecord
import com.torvarix.app.data.ShoppingListRecord
import com.torvarix.app.ui.design.AccountGate
import com.torvarix.app.ui.design.ActionRow
import com.torvarix.app.ui.design.PageKind
import com.torvarix.app.ui.design.PrimaryAction
import com.torvarix.app.ui.design.SectionTitle
import com.torvarix.app.ui.design.Space
import com.torvarix.app.ui.design.TreasureColors
import com.torvarix.app.ui.design.TreasureEmpty
import com.torvarix.app.ui.design.TreasureIconType
import com.torvarix.app.ui.design.TreasureNotice
import com.torvarix.app.ui.design.TreasurePage

/** The shopper's Runner orders, newest first, and a new order for the active list. */
@Composable
fun FulfillmentOrdersScreen(
    vm: FulfillmentShopperViewModel,
    activeList: ShoppingListRecord?,
    isAuthed: Boolean,
    onBack: () -> Unit,
    onNewOrder: () -> Unit,
    onOrderClick: (Long) -> Unit,
    onProfileTapped: () -> Unit,
) {
    // The effect is keyed on isAuthed as well as vm, so signing in or out cancels it and runs
    // observeOrderList again.
    LaunchedEffect(vm, isAuthed) { vm.observeOrderList() }
    // remember(vm) keeps the same two function references across recompositions, so
    // LifecyclePolling gets stable callbacks until the view model itself changes.
    LifecyclePolling(vm, remember(vm) { vm::beginPolling }, remember(vm) { vm::endPolling })
    // Sorting runs again only when vm.orders is no longer equal to the key it was remembered with;
    // otherwise the sorted copy is reused.
    val orders = remember(vm.orders) { vm.orders.sortedWith(NewestOrderFirstComparator()) }
    TreasurePage(title = "Runner orders", kind = PageKind.Detail, onBack = onBack) {
        if (!isAuthed) {
            Surface(shape = RoundedCornerShape(8.dp), color = TreasureColors.darkSurface, contentColor = TreasureColors.paper) {
                AccountGate("Sign in to have a Runner shop your list.", "Sign in", onProfileTapped, Modifier.padding(20.dp))
            }
        } else {
            // Both the label and the enabled state follow activeList; with no active list the
            // button reads "Choose a list to order" and cannot be pressed.
            PrimaryAction(
                activeList?.let { "Order ${it.name} from a Runner" } ?: "Choose a list to order",
                onClick = onNewOrder,
                modifier = Modifier.fillMaxWidth(),
                enabled = activeList != null,
            )
            vm.error?.let {
                Spacer(Modifier.height(Space.md))
                TreasureNotice(it, error = true)
            }
            Spacer(Modifier.height(Space.xl))
            if (orders.isEmpty()) {
                TreasureEmpty(TreasureIconType.List, "No Runner orders yet", "Orders you place from a list show here.")
            } else {
                SectionTitle("Orders")
            }
            // With no orders this loop draws nothing, so the empty state above is the only
            // content.
            for (order in orders) {
                Spacer(Modifier.height(Space.sm))
                // A blank list name falls back to the store name, and underscores in the status
                // become spaces, so "fee_pending" shows as "fee pending".
                ActionRow(
                    title = order.listName.ifBlank { order.storeName },
                    subtitle = "${order.orderReference} · ${order.status.replace('_', ' ')}",
                    icon = TreasureIconType.List,
                    onClick = { onOrderClick(order.id) },
                )
            }
        }
    }
}
