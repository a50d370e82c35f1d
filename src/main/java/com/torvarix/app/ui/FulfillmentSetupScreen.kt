/*
 * Builds the Runner order setup page from state held in FulfillmentShopperViewModel: the setup
 * list, the item drafts, the quote, the error and message, the busy flag and the replacement
 * candidates. Each draft gets its own rules editor. Every control in that editor calls back into
 * the view model, so the drafts change only there and are redrawn from its state. "Get quote"
 * fills vm.quote. "Place order" can be pressed only once a quote exists and is valid, and it
 * passes onPush to createOrder so the caller gets the new order's id.
 */
package com.torvarix.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.torvarix.app.data.FulfillmentItemPolicyDraft
import com.torvarix.app.ui.design.ActionStyle
import com.torvarix.app.ui.design.Hairline
import com.torvarix.app.ui.design.PageKind
import com.torvarix.app.ui.design.PrimaryAction
import com.torvarix.app.ui.design.SectionTitle
import com.torvarix.app.ui.design.Space
import com.torvarix.app.ui.design.TreasureColors
import com.torvarix.app.ui.design.TreasureIconType
import com.torvarix.app.ui.design.TreasureNotice
import com.torvarix.app.ui.design.TreasurePage
import com.torvarix.app.ui.design.TreasureSwitch
import com.torvarix.app.util.formatCents
import com.torvarix.app.util.parsePriceToCents

/**
 * Runner order setup for the list handed to [FulfillmentShopperViewModel.prepare]: the rules of
 * each item, a quote, and the order ([onPush] gets the new order's id).
 */
@Composable
fun FulfillmentSetupScreen(
    vm: FulfillmentShopperViewModel,
    onBack: () -> Unit,
    onPush: (Long) -> Unit,
) {
    // Item editors come first, then the quote, then notices and the two actions, each item
    // followed by a hairline.
    TreasurePage(title = "Runner order", kind = PageKind.Task, onBack = onBack) {
        vm.setupList?.let { Text(it.name, style = MaterialTheme.typography.titleMedium) }
        for (draft in vm.itemDrafts) {
            Spacer(Modifier.height(Space.lg))
            FulfillmentItemRules(vm, draft)
            Spacer(Modifier.height(Space.lg))
            Hairline()
        }
        // The quote section appears only after a quote has been received; before that only the
        // item editors and the actions show.
        vm.quote?.let { quote ->
            Spacer(Modifier.height(Space.lg))
            SectionTitle("Quote")
            // Cent amounts go through formatCents, and the fee quote's currency is appended to the
            // estimated subtotal as well as to the fee.
            Text("Estimated items ${formatCents(quote.estimatedSubtotalCents)} ${quote.feeQuote.currency}")
            Text("Commitment fee ${formatCents(quote.feeQuote.feeCents)} ${quote.feeQuote.currency}")
            if (quote.feeQuote.refundTerms.isNotBlank()) Text(quote.feeQuote.refundTerms, color = TreasureColors.inkSoft)
            // Each invalid quote line is matched to its draft by sourceEntryId for a readable
            // name; with no matching draft the name is empty, so the notice starts with ": ".
            for (line in quote.items.filterNot { it.valid }) {
                val name = vm.itemDrafts.firstOrNull { it.sourceEntryId == line.sourceEntryId }?.queryText.orEmpty()
                TreasureNotice("$name: ${line.message}", error = true)
            }
        }
        Spacer(Modifier.height(Space.lg))
        vm.error?.let { TreasureNotice(it, error = true) }
        vm.message?.let { TreasureNotice(it) }
        Spacer(Modifier.height(Space.lg))
        // Both actions are disabled while vm.busy is set, which stops a second request from
        // starting while one runs.
        PrimaryAction("Get quote", onClick = vm::requestQuote, modifier = Modifier.fillMaxWidth(), enabled = !vm.busy)
        Spacer(Modifier.height(Space.md))
        // Comparing quote?.valid with true treats a missing quote the same as an invalid one, so
        // the button stays disabled until a valid quote arrives.
        PrimaryAction(
            "Place order",
            onClick = { vm.createOrder(onPush) },
            modifier = Modifier.fillMaxWidth(),
            style = ActionStyle.Primary,
            enabled = !vm.busy && vm.quote?.valid == true,
        )
    }
}

/** One item's rules: quantity, partial fulfilment, price cap and ranked replacements. */
@Composable
private fun FulfillmentItemRules(vm: FulfillmentShopperViewModel, draft: FulfillmentItemPolicyDraft) {
    val entryId = draft.sourceEntryId
    Column(verticalArrangement = Arrangement.spacedBy(Space.xs)) {
        Text(draft.queryText, style = MaterialTheme.typography.titleMedium)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // removeSuffix hides a whole number's ".0" (2.0 shows as "2"), while a fractional
            // quantity such as 2.5 is shown as it is.
            Text("Quantity ${draft.targetQuantity.toString().removeSuffix(".0")}", Modifier.weight(1f))
            // Each tap raises the target quantity by exactly 1; this editor has no control that
            // lowers it.
            TextButton(onClick = { vm.updateItem(entryId, quantity = draft.targetQuantity + 1) }) { IncreaseQuantityLabel() }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Accept fewer", Modifier.weight(1f))
            TreasureSwitch(draft.allowPartial, onCheckedChange = { vm.updateItem(entryId, allowPartial = it) })
        }
        // The text is remembered per entryId and seeded once from the draft's cap, so typing is
        // not reformatted on each recomposition. A cap changed elsewhere reaches this field only
        // when entryId changes.
        var priceText by remember(entryId) {
            mutableStateOf(draft.maximumUnitPriceCents?.let(::formatCents).orEmpty())
        }
        OutlinedTextField(
            value = priceText,
            onValueChange = { text ->
                priceText = text
                val cents = parsePriceToCents(text)
                when {
                    // A blank field clears the cap, and text that parsePriceToCents accepts sets
                    // it. Text for which it returns null stays in the field while the draft keeps
                    // its previous cap.
                    text.isBlank() -> vm.clearMaximumUnitPrice(entryId)
                    cents != null -> vm.updateItem(entryId, maximumUnitPriceCents = cents)
                }
            },
            label = { Text("Maximum unit price") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The preference comes from the draft's quality rules and falls back to "standard".
        Text("Quality: ${qualityPreference(draft)}", color = TreasureColors.inkSoft)
        val candidates = vm.replacementCandidates[entryId].orEmpty()
        // Approved replacements are listed in their stored order and numbered from 1. An id
        // missing from the candidates is shown as "Product" followed by the id.
        draft.approvedReplacementProductIds.forEachIndexed { index, productId ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                val name = candidates.firstOrNull { it.id == productId }?.name ?: "Product $productId"
                Text("${index + 1}. $name", Modifier.weight(1f))
                // The move passes 1 as its offset for this product, and Remove toggles the product
                // out of the approved list.
                TextButton(onClick = { vm.moveApprovedReplacement(entryId, productId, 1) }) { MoveReplacementDownLabel() }
                TextButton(onClick = { vm.toggleApprovedReplacement(entryId, productId) }) { Text("Remove") }
            }
        }
        // Only candidates that are not yet approved are offered, and tapping anywhere in the row
        // toggles the product into the approved list.
        for (product in candidates.filterNot { it.id in draft.approvedReplacementProductIds }) {
            Row(
                Modifier.fillMaxWidth().clickable { vm.toggleApprovedReplacement(entryId, product.id) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(product.name, Modifier.weight(1f), color = TreasureColors.inkSoft)
                AddReplacementLabel()
            }
        }
        // A draft with no requested product, or one using ranked_products with no approved
        // replacement, shows a "Needs …" notice that names each blocker's label.
        val blockers = fulfillmentItemBlockers(draft)
        if (blockers.isNotEmpty()) TreasureNotice("Needs " + blockers.joinToString(", ") { it.label }, error = true)
    }
}
