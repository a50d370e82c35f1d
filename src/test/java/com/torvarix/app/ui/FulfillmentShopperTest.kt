/*
 * Drives the shopper's side of a fulfilment order through its Compose screens against the local
 * server: setting replacement rules, quoting and placing, confirming or rejecting the picked
 * manifest, paying the commitment fee and cancelling. The helpers first build state through the
 * app's API clients. list signs in as the shopper and creates a list, order quotes and places it,
 * and manifestReadyOrder pays it and plays a runner picking every item. Each test then opens a
 * screen on a FulfillmentShopperViewModel, taps through it with until and waitForText, and checks
 * the server's copy of the order.
 */
package com.torvarix.app.ui

import android.Manifest
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.torvarix.app.AppTestRule
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.CreateFulfillmentOrderRequest
import com.torvarix.app.data.FulfillmentApi
import com.torvarix.app.data.FulfillmentOrderRecord
import com.torvarix.app.data.FulfillmentQuoteRequest
import com.torvarix.app.data.RunnerPresenceRequest
import com.torvarix.app.data.ScanBatchItemRequest
import com.torvarix.app.data.ShoppingListRecord
import com.torvarix.app.data.WorkflowApi
import com.torvarix.app.ui.design.TreasureTheme
import kotlinx.coroutines.runBlocking
import localserver.LocalServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL

/** Job 13: a shopper has a Runner shop the list, against the local server. */
@RunWith(RobolectricTestRunner::class)
class FulfillmentShopperTest {
    private val app = AppTestRule()
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    private val api = FulfillmentApi()
    /**
     * The token is read from the stored session on each use and throws until a sign-in has
     * happened; list signs in before its first use.
     */
    private val token get() = SessionManager(app.app).token!!

    /** A list at store 1 with Whole Milk (product 1) and Sourdough Bread (product 3), or no entries. */
    private fun list(empty: Boolean = false): ShoppingListRecord = runBlocking {
        app.signIn("shopper")
        val lists = WorkflowApi()
        val list = lists.createList(token, 1, "Weekly")
        if (!empty) {
            lists.addEntry(token, list.id, "Whole Milk 1L", 1)
            lists.addEntry(token, list.id, "Sourdough Bread", 3)
        }
        // The list is fetched again so the returned record includes the entries just added.
        lists.list(token, list.id)
    }

    /** An order placed for [list] with the seeded rules, through the app's client. */
    private fun order(list: ShoppingListRecord): FulfillmentOrderRecord = runBlocking {
        // With no overrides, the seed gives default drafts for the list's entries, and the same
        // drafts go into both the quote and the order.
        val drafts = buildFulfillmentSetupSeed(list, emptyMap()).items
        val quote = api.quote(token, FulfillmentQuoteRequest(list.id, items = drafts))
        // The order cites the quote by id, version and hash.
        api.createOrder(token, CreateFulfillmentOrderRequest(list.id, quote.id, quote.version, quote.quoteHash, items = drafts))
    }

    /** A paid order the runner has picked in full, so its manifest waits for the shopper. */
    private fun manifestReadyOrder(): Long = runBlocking {
        val id = order(list()).id
        // Checkout is passed the order's current version, read just before.
        api.commitmentCheckout(token, id, api.order(token, id).version)
        LocalServer.payOrder(id)
        val runner = LocalServer.token("runner")
        // The runner checks in at store 1, after which exactly one batch is expected; single()
        // fails on any other count.
        api.updatePresence(runner, RunnerPresenceRequest("check_in", storeId = 1))
        var batch = api.runnerBatches(runner).single()
        // Each batch call takes the latest version and returns the updated batch, which replaces
        // the local copy.
        batch = api.acceptBatch(runner, batch.id, batch.version)
        batch = api.startBatch(runner, batch.id, batch.version)
        for (item in batch.items) {
            // Items are looked up in the latest batch, since each scan returns new item and batch
            // versions.
            val current = batch.items.first { it.id == item.id }
            // Scanning the first accepted GTIN at the full target quantity picks the item in full.
            val scan = ScanBatchItemRequest(batch.version, current.version, current.acceptedGtins.first(), current.targetQuantity)
            batch = api.scanItem(runner, batch.id, item.id, scan).batch
        }
        api.finishBatch(runner, batch.id, batch.version)
        id
    }

    /** Waits with the main looper idled between checks, so the view model's calls come back. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(30_000) { compose.waitForIdle(); condition() }

    private fun waitForText(text: String, substring: Boolean = false) =
        until { compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolls the node into view before clicking it.
     */
    private fun tap(text: String): SemanticsNodeInteraction =
        compose.onNodeWithText(text).performScrollTo().performClick()

    private fun showOrder(vm: FulfillmentShopperViewModel, orderId: Long) = compose.setContent {
        TreasureTheme { FulfillmentOrderDetailScreen(vm, orderId, onBack = {}) }
    }

    @Test
    fun rulesForTwoItemsQuoteAndOrderListed() {
        val list = list()
        val vm = FulfillmentShopperViewModel(app.app)
        vm.prepare(list)
        // Holding the placed order's id in Compose state swaps the setup screen for the orders
        // screen once onPush reports it.
        var placed by mutableStateOf<Long?>(null)
        compose.setContent {
            TreasureTheme {
                if (placed == null) FulfillmentSetupScreen(vm, onBack = {}, onPush = { placed = it })
                else FulfillmentOrdersScreen(vm, list, isAuthed = true, {}, {}, {}, {})
            }
        }
        // The rules are edited once the list's drafts and replacement candidates are in.
        waitForText("Semi-Skimmed Milk 1L")
        // The three taps are checked at the end: item 0 gets quantity 2 and a ranked replacement
        // list holding the one picked product, and item 1 allows partial picking.
        compose.onAllNodesWithText("+")[0].performClick()
        compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        compose.onAllNodesWithText("Semi-Skimmed Milk 1L")[0].performScrollTo().performClick()
        // The picked replacement appears first in the ranked list.
        compose.onNodeWithText("1. Semi-Skimmed Milk 1L").assertExists()
        tap("Get quote")
        waitForText("Commitment fee", substring = true)
        tap("Place order")
        until { placed != null }
        // Order ids show zero-padded to five digits, so id 7 reads "TH-00007 · fee pending".
        waitForText("TH-%05d · fee pending".format(placed))

        val items = runBlocking { api.order(token, placed!!) }.items
        assertEquals(2.0, items[0].targetQuantity, 0.0)
        assertEquals(2.0, items[0].maximumQuantityOrWeight, 0.0)
        assertEquals("ranked_products", items[0].replacementPolicy)
        assertEquals(listOf(2L), items[0].approvedReplacementProductIds)
        assertTrue(items[1].allowPartial)
    }

    @Test
    fun manifestConfirmedAndHandoffCodeShown() {
        val orderId = manifestReadyOrder()
        val vm = FulfillmentShopperViewModel(app.app)
        showOrder(vm, orderId)
        waitForText("Confirm final items")
        tap("Confirm final items")
        waitForText("Show handoff code")
        tap("Show handoff code")
        // The wait ends only once the view model holds a code from its request, and the screen
        // must then show that same code.
        until { vm.handoffCode != null }
        waitForText(vm.handoffCode!!.code)
        assertEquals("handoff_ready", runBlocking { api.order(token, orderId) }.status)
    }

    @Test
    fun manifestRejectedWithAReason() {
        val orderId = manifestReadyOrder()
        val vm = FulfillmentShopperViewModel(app.app)
        showOrder(vm, orderId)
        waitForText("Report a manifest issue")
        tap("Report a manifest issue")
        compose.onNodeWithText("What needs correction?").performTextInput("The bread is the wrong loaf")
        tap("Send issue")
        waitForText("Issue reported; handoff remains locked pending operator review")
        val order = runBlocking { api.order(token, orderId) }
        // The server then holds the order as exception and its manifest as rejected.
        assertEquals("exception", order.status)
        assertEquals("rejected", order.manifest?.status)
    }

    @Test
    fun feePaidInTheBrowserLocationSharedAndOrderCancelled() {
        val orderId = order(list()).id
        // Location and notification permissions are granted, and the journey tracking service is
        // checked for once the fee is paid.
        shadowOf(app.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val vm = FulfillmentShopperViewModel(app.app)
        showOrder(vm, orderId)
        waitForText("Pay commitment fee")
        tap("Pay commitment fee")
        // The wait ends once the checkout has been launched and the view model is no longer busy.
        until { shadowOf(app.app).peekNextStartedActivity() != null && !vm.busy }
        val checkout = shadowOf(app.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, checkout.action)
        // The browser's part: the payment page takes the fee.
        URL(checkout.dataString).readBytes()
        // Reloading picks up the status that the payment changed.
        vm.loadOrder(orderId)
        waitForText("committed", substring = true)
        // The committed order has started the journey tracking service with its START action.
        val journey = shadowOf(app.app).nextStartedService
        assertEquals("com.torvarix.app.fulfillment.JourneyTrackingService", journey.component?.className)
        assertEquals("fulfillment.journey.START", journey.action)
        tap("Cancel order")
        // Cancelling follows the fee policy fixed with the order, and the server then reports the
        // order cancelled.
        waitForText("Order cancelled according to its frozen fee policy")
        assertEquals("cancelled", runBlocking { api.order(token, orderId) }.status)
    }

    @Test
    fun quoteForAnEmptyListIsRefused() {
        val vm = FulfillmentShopperViewModel(app.app)
        vm.prepare(list(empty = true))
        compose.setContent { TreasureTheme { FulfillmentSetupScreen(vm, onBack = {}, onPush = {}) } }
        tap("Get quote")
        // An empty list gets an error message instead of a quote, and the view model keeps no
        // quote.
        waitForText("The list has no pending items")
        assertEquals(null, vm.quote)
    }
}
