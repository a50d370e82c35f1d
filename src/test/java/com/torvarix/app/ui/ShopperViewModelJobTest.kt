/*
 * Drives ShopperViewModel through a shopper's jobs against the local server: picking a store,
 * adding and checking off items, building a route, starting a hunt, and sharing and copying lists.
 * WorkflowApi seeds data and reads back what the server stored, using the signed-in user's token.
 * Each test signs in its own user through AppTestRule and builds view models with the app's
 * default factory. Checks poll the view model's state through await, which also runs the main
 * looper.
 */
package com.torvarix.app.ui

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.torvarix.app.AppTestRule
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.HuntRecord
import com.torvarix.app.data.WorkflowApi
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The shopper's jobs through ShopperViewModel, against the local server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShopperViewModelJobTest {
    @get:Rule
    val rule = AppTestRule()

    private val api = WorkflowApi()
    /**
     * Every store made by newViewModel is kept here so that clear can call clear on it after each
     * test. Clearing the store ends its view models.
     */
    private val viewModelStores = mutableListOf<ViewModelStore>()
    /**
     * Read from SessionManager on each use, so after a second signIn it gives the new user's
     * token. The !! throws when no one is signed in.
     */
    private val token get() = SessionManager(rule.app).token!!

    @After
    fun clear() {
        viewModelStores.forEach { it.clear() }
    }

    @Test
    fun pickAStoreAndLoadItsLists() {
        rule.signIn("picker")
        // The lists are made before any view model exists, so its first load sees both. Store 1 is
        // the store that the last assertion expects Riverside's pick to have.
        val weekly = runBlocking {
            api.createList(token, 1, "Party")
            api.createList(token, 1, "Weekly").also { list ->
                api.addEntry(token, list.id, "Sourdough Bread", selectedProductId = 3)
                api.buildRoute(token, list.id, "Ground")
            }
        }
        val vm = shopperAtRiverside()
        assertEquals(setOf("Weekly", "Party"), vm.visibleShoppingLists.map { it.name }.toSet())
        // The list opened comes with its matches and its route.
        assertEquals(weekly.id, vm.activeList!!.id)
        await("the list's route and matches") { vm.route?.shoppingListId == weekly.id && vm.matches.size == 1 }
        // The pick is kept for the next start.
        assertEquals(1L, newViewModel().selectedStore?.id)
    }

    @Test
    fun addTwoItemsOneFromTheCatalogueAndRefuseADuplicate() {
        rule.signIn("adder")
        val vm = shopperAtRiverside()
        vm.searchProducts("milk")
        await("suggestions") { vm.productSuggestions.isNotEmpty() }
        val milk = vm.productSuggestions.first { it.name == "Whole Milk 1L" }
        vm.addProduct(milk)
        await("the product on the list") { vm.activeList!!.entries.size == 1 }
        vm.addEntry("bananas")
        await("the text on the list") { vm.activeList!!.entries.size == 2 }
        // This differs from "bananas" only in spaces and case, yet it is refused. The error is
        // checked without await, so it is set at once.
        vm.addEntry(" Bananas ")
        assertEquals("bananas is already on your list.", vm.listError)
        // The server holds only the two entries, in the order they were added, so the refused
        // duplicate was never sent.
        val onServer = runBlocking { api.list(token, vm.activeList!!.id) }.entries
        assertEquals(listOf("Whole Milk 1L", "bananas"), onServer.map { it.queryText })
        assertEquals(milk.id, onServer.first().selectedProductId)
    }

    @Test
    fun checkAnItemOff() {
        rule.signIn("checker")
        val vm = shopperAtRiverside()
        vm.addEntry("bread")
        await("the item") { vm.activeList!!.entries.isNotEmpty() }
        vm.toggleEntry(vm.activeList!!.entries.single())
        await("the check") { vm.activeList!!.entries.single().completedAt != null }
        // The single toggle counts as one progress sync still pending.
        assertEquals(1, vm.progressSyncPendingCount)
    }

    @Test
    fun buildTheRouteAndPickAStop() {
        rule.signIn("walker")
        val vm = shopperAtRiverside()
        vm.searchProducts("eggs")
        await("suggestions") { vm.productSuggestions.any { it.name == "Free-Range Eggs 12" } }
        vm.addProduct(vm.productSuggestions.first { it.name == "Free-Range Eggs 12" })
        await("the item") { vm.activeList!!.entries.isNotEmpty() }
        var ready = false
        // The callback only marks the build done. The await also needs the route and its map to be
        // loaded.
        vm.buildRoute("Ground") { ready = true }
        await("the route on its map") { ready && vm.route != null && vm.routeMap != null }
        val stop = vm.route!!.stops.single()
        assertEquals(vm.activeList!!.entries.single().id, stop.shoppingListEntryId)
        vm.updateStop(stop, "picked")
        await("the picked stop") { vm.route!!.stops.single().status == "picked" }
    }

    @Test
    fun startAHuntForAnItem() {
        rule.signIn("seeker")
        val vm = shopperAtRiverside()
        vm.addEntry("saffron")
        await("the item") { vm.activeList!!.entries.isNotEmpty() }
        val entry = vm.activeList!!.entries.single()
        var hunt: HuntRecord? = null
        // The hunt comes through the callback, and await also requires it to appear in vm.hunts.
        vm.startHunt(entry) { hunt = it }
        await("the hunt") { hunt != null && vm.hunts.any { it.id == hunt!!.id } }
        assertEquals(entry.id, hunt!!.shoppingListEntryId)
    }

    @Test
    fun shareAListAndCopyASharedListByItsToken() {
        rule.signIn("sharer")
        val owner = shopperAtRiverside()
        owner.addEntry("coffee")
        await("the item") { owner.activeList!!.entries.isNotEmpty() }
        var url: String? = null
        owner.createShoppingListShare(owner.activeList!!) { url = it }
        await("the share link") { url != null }
        // The share link carries the token that copySharedList takes as its query parameter.
        val shareToken = Uri.parse(url).getQueryParameter("token")!!

        // Signing in as another user switches token to the friend. The owner's view model is left
        // as it was.
        rule.signIn("friend")
        val friend = newViewModel()
        // The copy starts only after the friend's first list load has finished.
        await("the friend's own list") { friend.activeList != null && !friend.listLoading }
        var copied = false
        friend.copySharedList(shareToken) { copied = true }
        await("the copy") { copied && friend.activeList?.entries?.map { it.queryText } == listOf("coffee") }
        // The copy is a new list with its own id, and it appears once among the friend's lists.
        assertNotEquals(owner.activeList!!.id, friend.activeList!!.id)
        assertNotNull(friend.shoppingLists.singleOrNull { it.id == friend.activeList!!.id })
    }

    /** A signed-in shopper's view model with Riverside picked and its list loaded. */
    private fun shopperAtRiverside(): ShopperViewModel {
        val vm = newViewModel()
        await("the stores") { vm.stores.isNotEmpty() }
        // first throws if no store has this name, failing the test.
        vm.selectStore(vm.stores.first { it.name == "Torvarix Market Riverside" })
        await("the store's list") { vm.activeList != null && !vm.listLoading }
        return vm
    }

    /** Made by the default factory, as the app's screens get it. */
    private fun newViewModel(): ShopperViewModel {
        val store = ViewModelStore().also { viewModelStores += it }
        // The provider returns one instance per store and class, so a fresh store is what gives a
        // new view model. The factory passes the Application to ShopperViewModel.
        return ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory.getInstance(rule.app))[ShopperViewModel::class.java]
    }

    /**
     * Polls up to 500 rounds. Each round moves the looper clock on by 20 ms and sleeps 20 ms of
     * real time, so background work can finish. It fails after about 10 s.
     */
    private fun await(what: String, done: () -> Boolean) {
        repeat(500) {
            // Runs the main thread's due work and moves its clock on, so the search debounce ends.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(20)
        }
        fail("Timed out waiting for $what")
    }
}
