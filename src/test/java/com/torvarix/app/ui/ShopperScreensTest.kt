/*
 * Composes shopper screens under Robolectric against the local server and drives them by their
 * visible text and content descriptions. Results are checked both in the view models and on the
 * server through WorkflowApi. Each test signs a user in and builds view models, each in its own
 * ViewModelStore. show() sets the content once to whatever the screen state holds, inside
 * TreasureTheme; assigning screen later swaps the page without another setContent. await() is the
 * shared wait: it advances the main looper, idles compose once content exists, and polls a
 * condition. After each test the stores are cleared and the ShopperDatabase singleton is closed
 * and reset.
 */
package com.torvarix.app.ui

import android.content.Intent
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.torvarix.app.AppTestRule
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.WorkflowApi
import com.torvarix.app.data.local.ShopperDatabase
import com.torvarix.app.ui.design.HeaderStore
import com.torvarix.app.ui.design.LocalHeaderStore
import com.torvarix.app.ui.design.TreasureTheme
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The shopper's screens, composed with a ShopperViewModel, driven by what they show, against the local server. */
@RunWith(RobolectricTestRunner::class)
class ShopperScreensTest {
    private val app = AppTestRule()
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    /**
     * Every store made by newViewModel is kept here, so that clear() can end them and their view
     * models after the test.
     */
    private val viewModelStores = mutableListOf<ViewModelStore>()
    /**
     * Compose state: assigning a new composable recomposes the content that show() set once.
     */
    private var screen by mutableStateOf<@Composable () -> Unit>({})
    /**
     * Set once content exists; until then await skips compose.waitForIdle.
     */
    private var shown = false

    @After
    fun clear() {
        viewModelStores.forEach { it.clear() }
        // Reflection reaches the private static instance field: the open database is closed and
        // the field nulled, so the next test cannot reuse this test's instance.
        ShopperDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.let { field ->
            (field.get(null) as ShopperDatabase?)?.close()
            field.set(null, null)
        }
    }

    @Test
    fun pickMyStoreFromTheHeaderPillThenReopenItOnEveryStore() {
        app.signIn("picker")
        val vm = newViewModel<ShopperViewModel>()
        val mapping = newViewModel<MappingViewModel>()
        show {
            val nav = rememberNavController()
            // The pill reads "Choose a Store" until a store is selected, and its action navigates
            // to the store route; the content descriptions tapped below follow that text.
            CompositionLocalProvider(LocalHeaderStore provides HeaderStore(vm.selectedStore?.name ?: "Choose a Store") { nav.navigate("store") }) {
                NavHost(nav, "home") {
                    composable("home") { HomeScreen(vm, 0, {}, {}, {}, {}, {}) }
                    // StoreSelectionRoute returns a function of the back-stack entry, which is
                    // called here with it.
                    composable("store") { StoreSelectionRoute(mapping, vm, nav)(it) }
                }
            }
        }
        compose.onNodeWithContentDescription("Shopping at Choose a Store. Change store").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("river")
        // Waits on the view model's store list rather than the screen, so the absence check on the
        // next line runs after the filter has been applied.
        await("the search") { mapping.stores.map { it.name } == listOf("Torvarix Market Riverside") }
        compose.onNodeWithText("Corner Grocer").assertDoesNotExist()
        tap("Torvarix Market Riverside")
        awaitText("Store: Torvarix Market Riverside")
        // Torvarix Market Riverside is store 1, the same store that shopperAtRiverside selects.
        assertEquals(1L, vm.selectedStore?.id)
        compose.onNodeWithContentDescription("Shopping at Torvarix Market Riverside. Change store").performClick()
        // Reopening the pill after a choice lists every store again, not only the last search
        // result.
        awaitText("Corner Grocer")
    }

    @Test
    fun createRenameSwitchAndDeleteLists() {
        val vm = shopperAtRiverside("lister")
        showList(vm)
        tap("+ New list")
        dialogField().performTextInput("Party")
        tap("Create")
        await("the new list") { vm.activeList?.name == "Party" }
        // Tapped while "Party" is active; the dialog that opens is then used to rename it.
        tap("⋯")
        dialogField().performTextClearance()
        dialogField().performTextInput("BBQ")
        tap("Save")
        await("the rename") { vm.activeList?.name == "BBQ" }
        // Tapping a list's name makes it the active list.
        tap("My list")
        await("the switch") { vm.activeList?.name == "My list" }
        tap("BBQ")
        await("the switch back") { vm.activeList?.name == "BBQ" }
        tap("⋯")
        tap("Delete")
        // After deleting the active list, "My list" is left as the only list and becomes active.
        await("the deletion") { vm.shoppingLists.map { it.name } == listOf("My list") && vm.activeList?.name == "My list" }
        compose.onNodeWithText("BBQ").assertDoesNotExist()
    }

    @Test
    fun searchAddChooseCheckOffAndDeleteItems() {
        val vm = shopperAtRiverside("adder")
        showList(vm)
        compose.onNode(hasSetTextAction()).performTextInput("milk")
        tap("Add “milk”")
        // "milk" gives two product matches, so the entry waits for one to be chosen.
        awaitText("2 matches · Choose one")
        tap("Semi-Skimmed Milk 1L")
        awaitText("Matched · Semi-Skimmed Milk 1L")
        compose.onNode(hasSetTextAction()).performTextInput("bread")
        awaitText("Sourdough Bread")
        // A suggestion tapped straight from the search adds a second entry already matched.
        tap("Sourdough Bread")
        await("two items") { vm.activeList!!.entries.size == 2 }
        compose.onNodeWithContentDescription("Check off milk").performClick()
        await("milk checked") { vm.activeList!!.entries.first { it.queryText == "milk" }.completedAt != null }
        tap("Check all")
        awaitText("Uncheck all")
        compose.onNodeWithContentDescription("Delete Sourdough Bread").performClick()
        await("the deletion") { vm.activeList!!.entries.map { it.queryText } == listOf("milk") }
        // The server's copy is checked as well, so the deletion is shown to have gone beyond local
        // state.
        assertEquals(listOf("milk"), runBlocking { WorkflowApi().list(token(), vm.activeList!!.id) }.entries.map { it.queryText })
    }

    @Test
    fun blankListNameAndBlankItemAreRefused() {
        val vm = shopperAtRiverside("blank")
        showList(vm)
        tap("+ New list")
        dialogField().performTextInput("   ")
        tap("Create")
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        // The label shows the whitespace-only query as empty.
        tap("Add “”")
        // There is no change to poll for, so the test waits for idle and then checks that nothing
        // was created.
        compose.waitForIdle()
        // Lists on the server for store 1: only the default "My list" exists.
        assertEquals(listOf("My list"), runBlocking { WorkflowApi().lists(token(), 1) }.map { it.name })
        assertEquals(emptyList<String>(), vm.activeList!!.entries.map { it.queryText })
        compose.onNodeWithText("Your list is empty. Search above to add items.").assertExists()
    }

    @Test
    fun buildWalkAndRepeatTheRouteWithOffersAndAnItemAddedFromTheMap() {
        val vm = shopperAtRiverside("walker")
        addProducts(vm, "Free-Range Eggs 12", "Sourdough Bread")
        app.online()
        show { RouteScreen(vm, {}, {}) }
        tap("Build my route")
        // The offer card appears only once the route is built.
        awaitText("Try Greek Yogurt")
        tap("Not now")
        await("the dismissal") { vm.routeAdvertisements.isEmpty() }
        // A rebuild brings back the offer that was dismissed.
        tap("Rebuild route")
        awaitText("Try Greek Yogurt")
        tap("Add to list")
        await("the offer on the list") { vm.activeList!!.entries.any { it.queryText == "Greek Yogurt 500g" } }

        screen = { StoreMapScreen(vm) }
        awaitText("Add an item to your route")
        // The stops are taken before coffee is added, so they can be compared with the server's
        // route below.
        val routed = vm.route!!.stops.map { it.shoppingListEntryId }
        compose.onNode(hasSetTextAction()).performTextInput("coffee")
        tap("Add “coffee” to the route")
        await("coffee on the route") { vm.route!!.stops.any { stop -> vm.entryForStop(stop)?.queryText == "coffee" } }
        val served = runBlocking { WorkflowApi().activeRoute(token(), vm.activeList!!.id) }.stops.map { it.shoppingListEntryId }
        // The server's active route must hold exactly the earlier stops plus coffee's entry,
        // whatever their order.
        assertEquals(routed.toSet() + vm.activeList!!.entries.single { it.queryText == "coffee" }.id, served.toSet())
        // Checking off the first stop in the checklist below the card brings the next stop's card
        // into view (coffee's: no placement to ask about, so it offers Done).
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToKey("checklist")
        // The stop with the lowest position is the first on the route.
        val first = vm.route!!.stops.minBy { it.position }
        compose.onNodeWithContentDescription("Check off ${vm.entryForStop(first)!!.queryText}").performClick()
        await("the pick") { vm.route!!.stops.single { it.shoppingListEntryId == first.shoppingListEntryId }.status == "picked" }
        compose.onNodeWithText("Done").assertIsDisplayed()

        screen = { RouteScreen(vm, {}, {}) }
        compose.onAllNodesWithText("Skip").onFirst().performScrollTo().performClick()
        await("the skip") { vm.route!!.stops.any { it.status == "skipped" } }
        // The count is taken once, before the loop. Each round clicks the first remaining "Picked"
        // button and waits for idle, so with three pending stops there are three clicks.
        repeat(vm.route!!.stops.count { it.status == "pending" }) {
            compose.onAllNodes(hasText("Picked") and hasClickAction()).onFirst().performScrollTo().performClick()
            compose.waitForIdle()
        }
        awaitText("Route complete")
        // The finished route's id, used to tell the new trip apart from it.
        val done = vm.route!!.id
        tap("Repeat this trip")
        // "Repeat this trip" asks for confirmation, and "Repeat" gives it.
        tap("Repeat")
        await("the new trip") { vm.route?.id != done && vm.route?.status == "in_progress" }
    }

    @Test
    fun confirmAnItemThenReportItNotHereAndPinWhereItIs() {
        val vm = shopperAtRiverside("fixer")
        addProducts(vm, "Orange Juice 1L")
        // The route for the Ground floor is built straight on the view model, without the route
        // screen.
        vm.buildRoute("Ground") {}
        await("the route") { vm.route != null && vm.storeMap != null }
        show { StoreMapScreen(vm) }
        awaitText("Is this still here?")
        tap("Yes, it's here")
        awaitText("Thanks — marked as here.")
        tap("Thanks — marked as here.")
        await("the answer") { !vm.placementAnswerBusy }
        tap("Not here")
        awaitText("Thanks — asking shoppers in the store now.")
        // The hunt must be for the list's only entry.
        await("the hunt") { vm.hunts.any { it.shoppingListEntryId == vm.activeList!!.entries.single().id } }
        awaitText("Hunt open")
        // The report stays busy (its buttons disabled) until the matches refresh after the message.
        await("the report") { !vm.placementAnswerBusy }
        // Not sure where it went: the pin offer gives way to the question again.
        tap("Not sure")
        awaitText("Is this still here?")
        tap("Not here")
        awaitText("Thanks — asking shoppers in the store now.")
        await("the report") { !vm.placementAnswerBusy }
        tap("Drop a pin")
        compose.onNodeWithContentDescription("Store floor map. Tap the walkable aisle beside the photographed item.")
            .performScrollTo().performTouchInput { click(center) }
        tap("Send")
        await("the answer") { !vm.placementAnswerBusy }
        awaitText("Thanks — the map now shows it where you put it.")
    }

    @Test
    fun shareAListAndCopyItFromTheLink() {
        val owner = shopperAtRiverside("sharer")
        // The entry is added through the view model before the list screen is shown.
        owner.addEntry("coffee")
        await("the item") { owner.activeList!!.entries.isNotEmpty() }
        showList(owner)
        compose.onNodeWithContentDescription("Share list").performClick()
        // Sharing starts a chooser activity; this waits until Robolectric has recorded it.
        await("the share sheet") { shadowOf(app.app).peekNextStartedActivity() != null }
        val chooser = shadowOf(app.app).nextStartedActivity
        // The link is the EXTRA_TEXT of the intent wrapped in the chooser's EXTRA_INTENT; its
        // token query parameter is what SharedListScreen takes.
        val url = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        val token = Uri.parse(url).getQueryParameter("token")!!

        // Signs in as a second user. The owner's view model stays alive in its own store.
        app.signIn("friend")
        val friend = newViewModel<ShopperViewModel>()
        var copied = false
        // Content is already set by showList, so this assignment swaps the page without another
        // setContent.
        screen = { SharedListScreen(friend, token, true, {}, { copied = true }, friend::selectStoreForSharedList, {}) }
        awaitText("coffee")
        tap("Add a copy to my lists")
        await("the copy") { copied && friend.activeList?.entries?.map { it.queryText } == listOf("coffee") }
        assertEquals("Copied \"My list\" to your lists.", friend.listNotice)
    }

    @Test
    fun homeShowsPointsTodaysRouteAndTheLiveHunt() {
        val vm = shopperAtRiverside("homer")
        addProducts(vm, "Free-Range Eggs 12")
        vm.addEntry("saffron")
        await("the items") { vm.activeList!!.entries.size == 2 }
        // A hunt is started for the saffron entry so that the home screen has a live hunt to show.
        vm.startHunt(vm.activeList!!.entries.first { it.queryText == "saffron" })
        vm.buildRoute("Ground") {}
        // Waits for the route's map and the hunt, the data the home cards need.
        await("the route, its map and the hunt") { vm.routeMap != null && vm.hunts.isNotEmpty() }
        var opened by mutableStateOf("")
        // Each callback records which destination was requested; 12 is passed as the points shown.
        show { HomeScreen(vm, 12, { opened = "list" }, { opened = "map" }, { opened = "route" }, { opened = "hunts" }, { opened = "report" }) }
        awaitText("12 PTS")
        compose.onNodeWithText("SHOPPING ROUTE READY").assertExists()
        compose.onNodeWithText("OPEN HUNT").assertExists()
        tap("saffron")
        assertEquals("hunts", opened)
        compose.onNodeWithContentDescription("Store map with your route").performClick()
        assertEquals("map", opened)
        tap("Help map a missed item")
        assertEquals("report", opened)
    }

    /**
     * setContent is called once, and its lambda reads screen, so later assignments to screen
     * replace what is shown. The compose rule refuses a second setContent, so show() is called
     * once per test.
     */
    private fun show(content: @Composable () -> Unit) {
        screen = content
        compose.setContent { TreasureTheme { screen() } }
        shown = true
    }

    private fun showList(vm: ShopperViewModel) {
        // A separate fulfilment view model for the list screen, in its own store.
        val orders = newViewModel<FulfillmentShopperViewModel>()
        show { ShoppingListScreen(vm, orders, {}, {}, {}, {}, {}, {}, {}) }
    }

    /** Scrolls to the text (in a scrolling page) and taps it. */
    private fun tap(text: String) {
        // performScrollTo fails for a node outside any scrolling container; runCatching ignores
        // that so the click still happens.
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    }

    /**
     * Only a text field inside a dialog matches, never the search field on the page behind it.
     */
    private fun dialogField() = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))

    private fun token() = SessionManager(app.app).token!!

    /**
     * One product at a time: search, wait for a suggestion with exactly that name, add it, then
     * wait until it is on the list before the next search replaces the suggestions.
     */
    private fun addProducts(vm: ShopperViewModel, vararg names: String) = names.forEach { name ->
        vm.searchProducts(name)
        await(name) { vm.productSuggestions.any { it.name == name } }
        vm.addProduct(vm.productSuggestions.first { it.name == name })
        await("$name on the list") { vm.activeList!!.entries.any { it.queryText == name } }
    }


    /**
     * Signs in, makes a fresh view model, picks store 1 once the stores load, and waits until its
     * list has loaded. first() throws NoSuchElementException if store 1 is not among them.
     */
    private fun shopperAtRiverside(username: String): ShopperViewModel {
        app.signIn(username)
        val vm = newViewModel<ShopperViewModel>()
        await("the stores") { vm.stores.isNotEmpty() }
        vm.selectStore(vm.stores.first { it.id == 1L })
        await("the store's list") { vm.activeList != null && !vm.listLoading }
        return vm
    }

    /**
     * A new store per call, so two view models of one type in a test are separate instances;
     * AndroidViewModelFactory gives them the Application.
     */
    private inline fun <reified T : androidx.lifecycle.ViewModel> newViewModel(): T {
        val store = ViewModelStore().also { viewModelStores += it }
        return ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory.getInstance(app.app))[T::class.java]
    }

    /**
     * Matches a substring, unlike the exact text that tap() uses.
     */
    private fun awaitText(text: String) =
        await(text) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun await(what: String, done: () -> Boolean) {
        // About 30 s at most: the outbox worker can be slow on a loaded machine.
        repeat(1500) {
            // Robolectric's paused main looper runs nothing on its own; idleFor runs work posted
            // within the next 20 ms of its virtual clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Before any content the rule's idle wait only times out, so it waits for content.
            if (shown) compose.waitForIdle()
            // repeat is inline, so this return leaves await, not just the current round.
            if (done()) return
            // A real-time pause, so that work on other threads can move on between checks.
            Thread.sleep(20)
        }
        // On timeout the whole semantics tree, at every depth, goes into the failure message.
        fail("Timed out waiting for $what on\n" + compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
    }
}
