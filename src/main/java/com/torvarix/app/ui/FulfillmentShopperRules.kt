/*
 * Holds the shopper-side fulfillment rules: building setup drafts and replacement candidates from
 * a shopping list and its matches, checking whether drafts are ready, and mapping order status to
 * the allowed actions and to location tracking. The seed and merge builders skip completed entries
 * and leave out each entry's selected product. runCommand sets busy, runs the block in
 * viewModelScope, reports failures and clears busy again. withOrder builds on runCommand: it needs
 * a token and an open order, then reloads that order.
 */
package com.torvarix.app.ui

import androidx.lifecycle.viewModelScope
import com.torvarix.app.data.ApiException
import com.torvarix.app.data.EntryMatchesRecord
import com.torvarix.app.data.FulfillmentItemPolicyDraft
import com.torvarix.app.data.FulfillmentOrderRecord
import com.torvarix.app.data.ProductSummary
import com.torvarix.app.data.ShoppingListEntryRecord
import com.torvarix.app.data.ShoppingListRecord
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Joins order id, version, status, journey version and journey state with colons, using -1 or an
 * empty string for missing parts, so a null order gives "-1:-1::-1:".
 */
internal fun shopperStateStamp(order: FulfillmentOrderRecord?): String = listOf(
    order?.id ?: -1L,
    order?.version ?: -1,
    order?.status.orEmpty(),
    order?.journey?.version ?: -1,
    order?.journey?.state.orEmpty(),
).joinToString(":")

/**
 * Passes an empty catalog, so only the match candidates can supply a category; otherwise the
 * entry's own query text is used.
 */
internal fun catalogReplacementQuery(
    entry: ShoppingListEntryRecord,
    matches: Map<Long, EntryMatchesRecord>,
): String = selectedProductCategory(entry, matches, emptyList()) ?: entry.queryText

/**
 * Match candidates are searched before the catalog for the selected product, and a blank category
 * counts as none.
 */
internal fun selectedProductCategory(
    entry: ShoppingListEntryRecord,
    matches: Map<Long, EntryMatchesRecord>,
    catalog: List<ProductSummary>,
): String? = (
    matches[entry.id]
        ?.candidates
        ?.firstOrNull { it.product.id == entry.selectedProductId }
        ?.product
        ?: catalog.firstOrNull { it.id == entry.selectedProductId }
    )
    ?.category
    ?.takeIf(String::isNotBlank)

/**
 * Existing candidates come before catalog ones, so distinctBy keeps the existing copy when both
 * share an id; entries whose filtered list ends up empty are dropped from the map.
 */
internal fun mergeCatalogReplacementCandidates(
    list: ShoppingListRecord,
    existing: Map<Long, List<ProductSummary>>,
    catalog: Map<Long, List<ProductSummary>>,
): Map<Long, List<ProductSummary>> = list.entries
    .asSequence()
    .filter { it.completedAt == null }
    .map { entry ->
        entry.id to (existing[entry.id].orEmpty() + catalog[entry.id].orEmpty())
            .filter { it.id > 0 && it.id != entry.selectedProductId && it.surveyLabel.isBlank() }
            .distinctBy { it.id }
    }
    .filter { it.second.isNotEmpty() }
    .toMap()

/**
 * A replacement catalog load from prepare is current while no later prepare or session change has
 * bumped the request version, the setup list is still the one it was started for, and the drafts
 * it fills in are still there.
 */
internal fun outerReplacementRequestIsCurrent(
    requestVersion: Int,
    currentVersion: Int,
    currentListId: Long?,
    requestedListId: Long?,
    drafts: List<FulfillmentItemPolicyDraft>,
): Boolean = requestVersion == currentVersion && currentListId == requestedListId && drafts.isNotEmpty()

internal fun updatedMinimumQuantity(
    currentMinimum: Double,
    targetQuantity: Double,
    wasPartial: Boolean,
    allowPartial: Boolean,
): Double = if (!allowPartial) {
    // When partial quantities are not allowed, the minimum is the full target.
    targetQuantity
} else {
    // Turning partial on starts from 1, or from the target if that is smaller; staying partial
    // keeps the current minimum. Both are capped at the target and floored at 0.01, e.g. target
    // 0.5 and not yet partial gives 0.5, while a current minimum of 5 against target 3 gives 3.
    minOf(if (!wasPartial) minOf(1.0, targetQuantity) else currentMinimum, targetQuantity)
        .coerceAtLeast(0.01)
}

internal fun buildFulfillmentSetupSeed(
    list: ShoppingListRecord?,
    matches: Map<Long, EntryMatchesRecord>,
): FulfillmentSetupSeed {
    // A null list yields no drafts and no candidates.
    val openEntries = list?.entries.orEmpty().filter { it.completedAt == null }
    // Target, minimum and maximum all start at the entry quantity raised to at least 1, so a
    // quantity of 0.3 becomes 1.
    val items = openEntries.map { entry ->
        FulfillmentItemPolicyDraft(
            sourceEntryId = entry.id,
            requestedProductId = entry.selectedProductId,
            queryText = entry.queryText,
            targetQuantity = entry.quantity.coerceAtLeast(1.0),
            minimumQuantity = entry.quantity.coerceAtLeast(1.0),
            maximumQuantityOrWeight = entry.quantity.coerceAtLeast(1.0),
            qualityRules = buildJsonObject {
                put("preference", "standard")
                put("reject_damaged", true)
            },
        )
    }
    // Only match candidates are used here, without the id and survey-label filters applied when
    // catalog results are merged.
    val candidates = openEntries.associate { entry ->
        entry.id to matches[entry.id]?.candidates.orEmpty()
            .map { it.product }
            .filter { it.id != entry.selectedProductId }
            .distinctBy { it.id }
    }.filterValues { it.isNotEmpty() }
    return FulfillmentSetupSeed(items, candidates)
}

/**
 * Falls back to "standard" when the key is missing or its value is not a primitive.
 */
internal fun qualityPreference(item: FulfillmentItemPolicyDraft): String = (
    item.qualityRules["preference"] as? JsonPrimitive
    )?.content ?: "standard"

/**
 * Confirming needs a manifest in manifest_ready; rejecting also stays possible after
 * shopper_confirmed.
 */
internal fun shopperOrderActions(order: FulfillmentOrderRecord): ShopperOrderActions {
    val status = order.status
    return ShopperOrderActions(
        canPayCommitmentFee = status == "fee_pending",
        canConfirmManifest = status == "manifest_ready" && order.manifest != null,
        canRejectManifest = status in setOf("manifest_ready", "shopper_confirmed") && order.manifest != null,
        canRequestHandoff = status in setOf("shopper_confirmed", "store_payment_confirmed", "handoff_ready"),
        canCancel = status in setOf("fee_pending", "committed", "en_route", "released", "assigned"),
    )
}

internal fun shopperCheckoutUnavailableMessage(order: FulfillmentOrderRecord): String = if (order.status == "expired") {
    "This Runner request expired because payment was not completed in time. Start a new Runner request from My list."
} else {
    "Checkout is no longer available for this Runner request."
}

/**
 * Unlike the canCancel statuses, this excludes "fee_pending" and keeps tracking through picking and
 * handoff.
 */
internal fun shouldAutomaticallyTrackLocation(order: FulfillmentOrderRecord): Boolean = order.status in setOf(
    "committed",
    "en_route",
    "released",
    "assigned",
    "picking",
    "manifest_ready",
    "shopper_confirmed",
    "store_payment_pending",
    "store_payment_confirmed",
    "handoff_ready",
)

/**
 * ExactProduct is listed first, then Replacement, and the item is ready only when neither applies.
 */
internal fun fulfillmentItemBlockers(
    item: FulfillmentItemPolicyDraft,
): List<FulfillmentItemBlocker> = buildList {
    if (item.requestedProductId == null) {
        add(FulfillmentItemBlocker.ExactProduct)
    }
    if (
        item.replacementPolicy == "ranked_products" &&
            item.approvedReplacementProductIds.isEmpty()
    ) {
        add(FulfillmentItemBlocker.Replacement)
    }
}

internal fun isFulfillmentItemReady(item: FulfillmentItemPolicyDraft): Boolean =
    fulfillmentItemBlockers(item).isEmpty()

internal fun FulfillmentShopperViewModel.runCommand(block: suspend () -> Unit) {
    // Busy is set before launch so the UI sees it at once, and the finally block clears it on both
    // success and failure.
    busy = true
    viewModelScope.launch {
        try {
            block()
        } catch (error: Exception) {
            // A conflict passes the current order stamp so the stale state can be recognised.
            showError(
                error.message ?: "Fulfillment action failed",
                shopperStateStamp(activeOrder).takeIf {
                    (error as? ApiException)?.status == 409
                },
            )
        } finally {
            busy = false
        }
    }
}

internal fun FulfillmentShopperViewModel.withOrder(
    block: suspend (String, FulfillmentOrderRecord) -> Unit,
) = runCommand {
    val token = requireToken()
    // A missing order throws here, and runCommand shows that as an error message.
    block(token, activeOrder ?: error("Open an order first"))
    // Reads activeOrder after the block, so the reload uses whatever order is active once the
    // block finishes.
    activeOrder?.let { reload(it.id) }
}
