/*
 * Holds the Compose state for a shopper's fulfillment flow: item drafts built from a shopping
 * list, a quote, the resulting orders and the commands run on the active order. Setup edits change
 * itemDrafts and always drop the current quote, so createOrder needs a fresh requestQuote after
 * any change. Each server command goes through runCommand, which blocks overlapping commands with
 * busy and resets error and message. Mutating calls build a fingerprint, take an idempotency key
 * for it from commandKeys, and complete the fingerprint only after the call succeeds. A 409
 * reloads the active order and records a state stamp, so a later load that changes the order
 * clears the stale error.
 */
package com.torvarix.app.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.ApiException
import com.torvarix.app.data.ConfirmManifestRequest
import com.torvarix.app.data.CreateFulfillmentOrderRequest
import com.torvarix.app.data.EntryMatchesRecord
import com.torvarix.app.data.FulfillmentApi
import com.torvarix.app.data.FulfillmentItemPolicyDraft
import com.torvarix.app.data.FulfillmentOrderRecord
import com.torvarix.app.data.FulfillmentQuoteRecord
import com.torvarix.app.data.FulfillmentQuoteRequest
import com.torvarix.app.data.HandoffCodeRecord
import com.torvarix.app.data.JourneyRequest
import com.torvarix.app.data.ProductSummary
import com.torvarix.app.data.ProviderCheckoutRecord
import com.torvarix.app.data.ShoppingListEntryRecord
import com.torvarix.app.data.ShoppingListRecord
import com.torvarix.app.data.WorkflowApi
import com.torvarix.app.fulfillment.commandFingerprint
import com.torvarix.app.fulfillment.IdempotencyKeyStore
import com.torvarix.app.fulfillment.journeyActionReflected
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.Instant

/**
 * Suppresses the detekt warning about the number of functions in this view model.
 */
@Suppress("TooManyFunctions")
class FulfillmentShopperViewModel(app: Application) : AndroidViewModel(app) {
    internal val api = FulfillmentApi()
    private val catalogApi = WorkflowApi()
    private val session = SessionManager(app)
    /**
     * Keys are requested per command fingerprint and marked complete only after the server call
     * returns, so a call that throws leaves its fingerprint uncompleted.
     */
    internal val commandKeys = IdempotencyKeyStore(app, "shopper")
    /**
     * Encoding defaults and explicit nulls puts every request field into the JSON, so a change to
     * any field changes the fingerprint built from it.
     */
    private val commandJson = Json { encodeDefaults = true; explicitNulls = true }
    var orders by mutableStateOf<List<FulfillmentOrderRecord>>(emptyList()); internal set
    var activeOrder by mutableStateOf<FulfillmentOrderRecord?>(null); internal set
    var setupList by mutableStateOf<ShoppingListRecord?>(null); private set
    var itemDrafts by mutableStateOf<List<FulfillmentItemPolicyDraft>>(emptyList()); private set
    var replacementCandidates by mutableStateOf<Map<Long, List<ProductSummary>>>(emptyMap()); internal set
    var quote by mutableStateOf<FulfillmentQuoteRecord?>(null); private set
    var handoffCode by mutableStateOf<HandoffCodeRecord?>(null); private set
    var busy by mutableStateOf(false); internal set
    var error by mutableStateOf<String?>(null); private set
    var message by mutableStateOf<String?>(null); internal set
    /**
     * A single polling job is shared by every screen that called beginPolling, and pollingOwners
     * counts those callers.
     */
    private var pollingJob: Job? = null
    private var pollingOwners = 0
    /**
     * When set, polling reloads this one order; when null, it refreshes the whole list.
     */
    private var requestedOrderId: Long? = null
    /**
     * The shopper state stamp of the active order, recorded when a conflict error was shown.
     */
    private var conflictStamp: String? = null
    /**
     * Each catalog load captures this counter and writes its results only if the counter has not
     * moved, so prepare or a session change makes older loads discard their results.
     */
    internal var replacementCatalogRequestVersion = 0

    /**
     * On sign-out, all order data is dropped and the polling owner count resets to zero, while
     * setupList and itemDrafts are kept. On sign-in, the order list is reloaded.
     */
    fun onSessionChanged() {
        replacementCatalogRequestVersion += 1
        if (session.token == null) {
            pollingJob?.cancel()
            pollingJob = null
            pollingOwners = 0
            orders = emptyList()
            activeOrder = null
            requestedOrderId = null
            quote = null
            handoffCode = null
            replacementCandidates = emptyMap()
        } else {
            refreshOrders()
        }
    }

    /**
     * Bumps the request version first, so any catalog load still running for an earlier list
     * discards its results.
     */
    fun prepare(list: ShoppingListRecord?, matches: Map<Long, EntryMatchesRecord> = emptyMap()) {
        val requestVersion = replacementCatalogRequestVersion + 1
        replacementCatalogRequestVersion = requestVersion
        setupList = list
        quote = null
        clearError()
        message = null
        // The seed supplies drafts and starting candidates at once; the launch below only adds
        // catalog results to them.
        val seed = buildFulfillmentSetupSeed(list, matches)
        itemDrafts = seed.items
        replacementCandidates = seed.replacementCandidates
        // Only entries that are not completed and have a selected product get a catalog search.
        val pendingEntries = list?.entries.orEmpty().filter {
            it.completedAt == null && it.selectedProductId != null
        }
        if (pendingEntries.isEmpty()) return
        viewModelScope.launch {
            // outerReplacementRequestIsCurrent compares the captured version with the live
            // counter, the list ids and the drafts, and the load stops if it says the request is
            // stale.
            if (!outerReplacementRequestIsCurrent(
                    requestVersion,
                    replacementCatalogRequestVersion,
                    setupList?.id,
                    list?.id,
                    itemDrafts
                )
            ) {
                return@launch
            }
            // Searches run one entry at a time. A failed search becomes an empty list for that
            // entry, but cancellation is rethrown so the coroutine still stops when its scope is
            // cancelled.
            val loaded = pendingEntries
                .mapNotNull { entry ->
                    entry.id to runCatching { loadReplacementCatalog(list!!.storeId, entry, matches) }
                        .onFailure { if (it is CancellationException) throw it }
                        .getOrDefault(emptyList())
                }
                .toMap()
            // Checked again because the searches suspended; a prepare or session change in between
            // would make these results stale. Map addition lets loaded lists replace the seed's
            // lists for the same entry ids.
            if (outerReplacementRequestIsCurrent(
                    requestVersion,
                    replacementCatalogRequestVersion,
                    setupList?.id,
                    list?.id,
                    itemDrafts
                )
            ) {
                replacementCandidates = seed.replacementCandidates + loaded
            }
        }
    }

    /**
     * Runs a base search and then, when it differs, a category search, and joins the results
     * without removing duplicates. A failed base search propagates to the caller, while a failed
     * category search adds nothing.
     */
    internal suspend fun loadReplacementCatalog(
        storeId: Long,
        entry: ShoppingListEntryRecord,
        matches: Map<Long, EntryMatchesRecord>
    ): List<ProductSummary> {
        val baseQuery = catalogReplacementQuery(entry, matches)
        val base = catalogApi.searchProducts(storeId, baseQuery)
        // The second search is skipped when no category is found or when the category matches the
        // base query ignoring case. For example, a base query "milk" and a category "Milk" return
        // the base results only.
        val categoryQuery = selectedProductCategory(entry, matches, base)
            ?.takeUnless { it.equals(baseQuery, ignoreCase = true) }
            ?: return base
        return base + runCatching {
            catalogApi.searchProducts(storeId, categoryQuery)
        }.getOrDefault(emptyList())
    }

    /**
     * A null argument keeps the draft's current value, so this method cannot clear a price cap;
     * clearMaximumUnitPrice does that.
     */
    fun updateItem(
        entryId: Long,
        quantity: Double? = null,
        allowPartial: Boolean? = null,
        replacementPolicy: String? = null,
        maximumUnitPriceCents: Long? = null,
        qualityLevel: String? = null
    ) {
        quote = null
        itemDrafts = itemDrafts.map { draft ->
            if (draft.sourceEntryId != entryId) return@map draft
            // Quantities below 0.01 are raised to 0.01, so 0.0 becomes 0.01. The same value sets
            // both the target and the maximum quantity or weight.
            val newQuantity = quantity?.coerceAtLeast(0.01) ?: draft.targetQuantity
            val partial = allowPartial ?: draft.allowPartial
            // The minimum is recomputed from the old and new partial flags by
            // updatedMinimumQuantity.
            val minimum = updatedMinimumQuantity(
                currentMinimum = draft.minimumQuantity,
                targetQuantity = newQuantity,
                wasPartial = draft.allowPartial,
                allowPartial = partial
            )
            val policy = replacementPolicy ?: draft.replacementPolicy
            // Approved replacements survive only when the policy is unchanged or set to
            // ranked_products; any other new policy empties the list.
            val replacements = if (replacementPolicy == null || replacementPolicy == "ranked_products") {
                draft.approvedReplacementProductIds
            } else {
                emptyList()
            }
            draft.copy(
                maximumQuantityOrWeight = newQuantity,
                targetQuantity = newQuantity,
                allowPartial = partial,
                minimumQuantity = minimum,
                replacementPolicy = policy,
                approvedReplacementProductIds = replacements,
                maximumUnitPriceCents = maximumUnitPriceCents ?: draft.maximumUnitPriceCents,
                qualityRules = if (qualityLevel != null) {
                    // A new quality level replaces the whole rules object, so any other keys in
                    // the old rules are dropped.
                    buildJsonObject {
                        put("preference", JsonPrimitive(qualityLevel))
                        put("reject_damaged", true)
                    }
                } else {
                    draft.qualityRules
                }
            )
        }
    }

    /**
     * Only products offered as candidates for the entry can be toggled. A toggle removes an
     * approved product or appends it at the end. The policy follows the result, so toggling 5 off
     * [5] gives [] with exact_only.
     */
    fun toggleApprovedReplacement(entryId: Long, productId: Long) {
        if (replacementCandidates[entryId].orEmpty().none { it.id == productId }) return
        quote = null
        itemDrafts = itemDrafts.map { draft ->
            if (draft.sourceEntryId != entryId) return@map draft
            val current = draft.approvedReplacementProductIds.toMutableList()
            if (!current.remove(productId)) current.add(productId)
            draft.copy(
                replacementPolicy = if (current.isEmpty()) "exact_only" else "ranked_products",
                approvedReplacementProductIds = current
            )
        }
    }

    fun moveApprovedReplacement(entryId: Long, productId: Long, direction: Int) {
        quote = null
        itemDrafts = itemDrafts.map { draft ->
            if (draft.sourceEntryId != entryId) return@map draft
            val replacements = draft.approvedReplacementProductIds.toMutableList()
            val index = replacements.indexOf(productId)
            if (index < 0) return@map draft
            // The destination is clamped to the list bounds. For [3, 7, 9], moving 9 by -1 gives
            // [3, 9, 7], and moving 3 by -1 changes nothing. An unknown product leaves the draft
            // unchanged, but the quote is still cleared.
            val destination = (index + direction).coerceIn(0, replacements.lastIndex)
            if (index != destination) replacements.add(destination, replacements.removeAt(index))
            draft.copy(approvedReplacementProductIds = replacements)
        }
    }

    fun clearMaximumUnitPrice(entryId: Long) {
        quote = null
        itemDrafts = itemDrafts.map { draft ->
            if (draft.sourceEntryId != entryId) draft else draft.copy(maximumUnitPriceCents = null)
        }
    }

    /**
     * Validates the list and the draft readiness before any call. The readiness error names each
     * unready draft with its blocker labels.
     */
    fun requestQuote() = runCommand {
        val token = requireToken()
        val list = setupList ?: error("Choose a shopping list first")
        require(itemDrafts.isNotEmpty()) { "The list has no pending items" }
        val unready = itemDrafts.filterNot(::isFulfillmentItemReady)
        require(unready.isEmpty()) {
            "Finish setup for " + unready.joinToString(", ") { draft ->
                val blockers = fulfillmentItemBlockers(draft).joinToString(", ") { it.label }
                "${draft.queryText} ($blockers)"
            }
        }
        val request = FulfillmentQuoteRequest(
            shoppingListId = list.id,
            items = itemDrafts
        )
        // The fingerprint hashes the whole encoded request with the list id, so any draft edit
        // produces a new fingerprint and key.
        val fingerprint = "quote:${list.id}:" + commandFingerprint(
            commandJson.encodeToString(FulfillmentQuoteRequest.serializer(), request)
        )
        val key = commandKeys.key(fingerprint)
        quote = api.quote(token, request, key)
        commandKeys.complete(fingerprint)
        // An invalid quote stays stored for display, and the thrown error is shown through
        // runCommand's generic handler.
        quote?.takeIf { !it.valid }?.let {
            error("Some item rules need attention")
        }
    }

    fun createOrder(onCreated: (Long) -> Unit) = runCommand {
        val token = requireToken()
        val list = setupList ?: error("Choose a shopping list first")
        val currentQuote = quote ?: error("Review a current quote first")
        require(currentQuote.valid) { "Fix invalid item rules before ordering" }
        // Keyed by the quote's id, version and hash, not by the drafts. Every draft edit nulls the
        // quote, which keeps the sent drafts equal to the quoted ones.
        val fingerprint = "create:${currentQuote.id}:${currentQuote.version}:${currentQuote.quoteHash}"
        val request = CreateFulfillmentOrderRequest(
            shoppingListId = list.id,
            quoteId = currentQuote.id,
            quoteVersion = currentQuote.version,
            quoteHash = currentQuote.quoteHash,
            items = itemDrafts
        )
        val key = commandKeys.key(fingerprint)
        val order = api.createOrder(token, request, key)
        commandKeys.complete(fingerprint)
        activeOrder = order
        // Inserts or replaces the order by id and keeps the list sorted newest id first.
        orders = (orders.filterNot { it.id == order.id } + order).sortedByDescending { it.id }
        onCreated(order.id)
    }

    fun refreshOrders(silent: Boolean = false) {
        val token = session.token ?: return
        viewModelScope.launch {
            // With silent set, failures are dropped instead of shown.
            refreshOrdersNow(token).onFailure { if (!silent) showError(it.message) }
        }
    }

    /**
     * Switches polling back to the order list.
     */
    fun observeOrderList() {
        requestedOrderId = null
        refreshOrders(silent = true)
    }

    fun observeOrder(orderId: Long) {
        requestedOrderId = orderId
        clearError()
        message = null
        loadOrder(orderId)
    }

    /**
     * Clears the target only if it still matches, so a late stop from one screen cannot undo an
     * observeOrder call for another order.
     */
    fun stopObservingOrder(orderId: Long) {
        if (requestedOrderId == orderId) requestedOrderId = null
    }

    fun loadOrder(orderId: Long, silent: Boolean = false) {
        val token = session.token ?: return
        // A handoff code belongs to the order it was issued for, so switching orders drops it.
        if (activeOrder?.id != orderId) handoffCode = null
        viewModelScope.launch {
            loadOrderNow(token, orderId).onFailure { if (!silent) showError(it.message) }
        }
    }

    internal suspend fun loadOrderNow(token: String, orderId: Long): Result<Unit> = runCatching {
        rememberOrder(api.order(token, orderId))
        retireStaleConflict()
    }

    private suspend fun refreshOrdersNow(token: String): Result<Unit> = runCatching {
        val remote = api.orders(token)
        orders = remote
        // The active order takes its fresh copy from the list, or keeps the cached copy if the
        // list no longer contains it.
        activeOrder = activeOrder?.let { active -> remote.firstOrNull { it.id == active.id } ?: active }
        retireStaleConflict()
    }

    fun commitmentCheckout(onReady: (ProviderCheckoutRecord) -> Unit) = runCommand {
        val token = requireToken()
        val order = activeOrder ?: error("Open an order first")
        // Loads the order fresh rather than trusting the cached status, and proceeds only while it
        // is fee_pending.
        val current = api.order(token, order.id)
        rememberOrder(current)
        if (current.status != "fee_pending") {
            error(shopperCheckoutUnavailableMessage(current))
        }
        val fingerprint = "commitment-checkout:${current.id}:${current.version}"
        val key = commandKeys.key(fingerprint)
        val checkout = try {
            api.commitmentCheckout(token, current.id, current.version, key)
        } catch (failure: ApiException) {
            // On a 409 the fingerprint is completed, so a retry at a newer version gets a new key.
            // If the order has left fee_pending, a status message replaces the conflict; otherwise
            // the conflict is rethrown for runCommand.
            if (failure.status == CONFLICT_STATUS) {
                commandKeys.complete(fingerprint)
                val fresh = api.order(token, current.id)
                rememberOrder(fresh)
                if (fresh.status != "fee_pending") {
                    error(shopperCheckoutUnavailableMessage(fresh))
                }
            }
            throw failure
        }
        commandKeys.complete(fingerprint)
        onReady(checkout)
        // This refresh is best effort after onReady; a failure here is ignored and not shown.
        runCatching { api.order(token, current.id) }.getOrNull()?.let(::rememberOrder)
    }

    /**
     * The cached order's version is sent as the expected version. The response replaces
     * activeOrder, but the orders list is left unchanged here.
     */
    fun cancel() = withOrder { token, order ->
        val fingerprint = "cancel:${order.id}:${order.version}"
        val key = commandKeys.key(fingerprint)
        activeOrder = api.cancelOrder(token, order.id, order.version, key)
        commandKeys.complete(fingerprint)
        message = "Order cancelled according to its frozen fee policy"
    }

    fun confirmManifest() = withOrder { token, order ->
        val manifest = order.manifest ?: error("The final manifest is not ready")
        // The fingerprint includes both the order and manifest versions, so a revised manifest
        // gets its own key.
        val fingerprint = "confirm-manifest:${order.id}:${order.version}:${manifest.id}:${manifest.version}"
        val key = commandKeys.key(fingerprint)
        activeOrder = api.confirmManifest(
            token,
            order.id,
            ConfirmManifestRequest(order.version, manifest.id, manifest.version, manifest.hash),
            key
        )
        commandKeys.complete(fingerprint)
        message = "Final items confirmed"
    }

    fun rejectManifest(reason: String, onRejected: () -> Unit = {}) = withOrder { token, order ->
        submitManifestRejection(reason, token, order, onRejected)
    }

    fun rotateHandoffCode() = withOrder { token, order ->
        val fingerprint = "handoff-code:${order.id}:${order.version}"
        val key = commandKeys.key(fingerprint)
        // The code is held only in view model state, and loadOrder clears it when another order is
        // opened.
        handoffCode = api.handoffCode(token, order.id, order.version, key)
        commandKeys.complete(fingerprint)
        message = "Show this one-time code to the runner. It is not saved on this device."
    }

    fun markArrived() = journeyWithoutLocation("arrive", "Arrival reported")

    private fun journeyWithoutLocation(action: String, successMessage: String) = withOrder { token, order ->
        val responseJourney = order.journey
        // Expected versions come from the cached order. Because capturedAt is the current instant,
        // each tap builds a distinct request and fingerprint.
        val journeyRequest = JourneyRequest(
            action = action,
            expectedOrderVersion = order.version,
            expectedJourneyVersion = responseJourney?.version,
            capturedAt = Instant.now().toString()
        )
        submitJourney(token, order.id, journeyRequest)
        activeOrder = api.order(token, order.id)
        message = successMessage
    }

    // On a conflict, checks whether the server already reflects the action before resending it
    // with the server's current order and journey versions.
    private suspend fun submitJourney(
        token: String,
        orderId: Long,
        request: JourneyRequest
    ) {
        try {
            sendJourney(token, orderId, request)
            return
        } catch (failure: ApiException) {
            if (failure.status != CONFLICT_STATUS) throw failure
            // If the refetch fails, the original conflict is rethrown rather than the refetch
            // error.
            val server = runCatching { api.order(token, orderId) }.getOrNull() ?: throw failure
            rememberOrder(server)
            if (journeyActionReflected(request.action, request, server)) return
            // Only one resend is made; a second conflict propagates to runCommand.
            sendJourney(token, orderId, request.copy(
                expectedOrderVersion = server.version,
                expectedJourneyVersion = server.journey?.version
            ))
        }
    }

    private suspend fun sendJourney(token: String, orderId: Long, request: JourneyRequest) {
        // Hashes the full request, including versions and capturedAt, so a resend with updated
        // versions has a different fingerprint.
        val fingerprint = "journey:$orderId:${
            commandFingerprint(
                commandJson.encodeToString(JourneyRequest.serializer(), request)
            )
        }"
        val key = commandKeys.key(fingerprint)
        try {
            api.journey(token, orderId, request, key)
            commandKeys.complete(fingerprint)
        } catch (failure: ApiException) {
            // A conflicting command is finished here so a resend with new versions gets a fresh key.
            if (failure.status == CONFLICT_STATUS) commandKeys.complete(fingerprint)
            throw failure
        }
    }

    fun clearMessage() { message = null }

    /**
     * Calls are reference-counted; a second caller only increments the count, and the running job
     * is reused.
     */
    fun beginPolling() {
        pollingOwners += 1
        if (pollingJob?.isActive == true) return
        pollingJob = viewModelScope.launch {
            var consecutiveFailures = 0
            while (isActive) {
                val token = session.token
                val result = when {
                    // Without a token the loop keeps waiting and counts the pass as a success.
                    token == null -> Result.success(Unit)
                    requestedOrderId != null -> loadOrderNow(token, requestedOrderId!!)
                    else -> refreshOrdersNow(token)
                }
                // Failures accumulate until one success resets the count to 0, and
                // pollingDelayMillis derives the wait from that count.
                consecutiveFailures = if (result.isSuccess) 0 else consecutiveFailures + 1
                delay(pollingDelayMillis(POLL_INTERVAL_MS, consecutiveFailures))
            }
        }
    }

    fun endPolling() {
        // Floored at zero so extra endPolling calls cannot leave the count negative. The job is
        // cancelled only when the last owner leaves.
        pollingOwners = (pollingOwners - 1).coerceAtLeast(0)
        if (pollingOwners == 0) {
            pollingJob?.cancel()
            pollingJob = null
        }
    }

    /** Fetches the order again and remembers it. */
    internal suspend fun reload(orderId: Long) {
        val token = requireToken()
        val order = api.order(token, orderId)
        rememberOrder(order)
    }

    private fun rememberOrder(order: FulfillmentOrderRecord) {
        activeOrder = order
        orders = (orders.filterNot { it.id == order.id } + order).sortedByDescending { it.id }
    }

    /**
     * Resolves the token and the active order before the block runs; a missing token or order
     * throws and is shown as an error.
     */
    private fun withOrder(block: suspend (String, FulfillmentOrderRecord) -> Unit) =
        runCommand {
            val token = requireToken()
            val order = activeOrder ?: error("Open an order first")
            block(token, order)
        }

    private fun runCommand(block: suspend () -> Unit) {
        // While a command runs, further commands return immediately without queuing.
        if (busy) return
        busy = true
        clearError()
        message = null
        viewModelScope.launch {
            try {
                block()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: ApiException) {
                if (failure.status == CONFLICT_STATUS) {
                    // On a conflict the active order is reloaded, ignoring reload failures. The
                    // error is then stamped with the possibly refreshed order's state, so
                    // retireStaleConflict clears it only after a later load shows a different
                    // state.
                    activeOrder?.let { order -> runCatching { reload(order.id) } }
                    showError(failure.message, shopperStateStamp(activeOrder))
                } else {
                    showError(failure.message)
                }
            } catch (failure: Exception) {
                showError(failure.message)
            } finally {
                busy = false
            }
        }
    }

    /**
     * Passing no stamp records a plain error that retireStaleConflict never clears.
     */
    internal fun showError(text: String?, conflictOver: String? = null) {
        error = text
        conflictStamp = conflictOver
    }

    internal fun clearError() {
        error = null
        conflictStamp = null
    }

    /** Clears a conflict error once the active order's state stamp differs from the one it was shown for. */
    private fun retireStaleConflict() {
        conflictStamp?.takeIf { it != shopperStateStamp(activeOrder) }?.let { clearError() }
    }

    /**
     * Throws IllegalStateException with a sign-in message when there is no session token.
     */
    internal fun requireToken() = session.token ?: error("Sign in to continue")

    private companion object {
        // The HTTP status for a conflict response.
        const val CONFLICT_STATUS = 409
        // The base polling interval of 8 seconds, which pollingDelayMillis adjusts after failures.
        const val POLL_INTERVAL_MS = 8_000L
    }
}
