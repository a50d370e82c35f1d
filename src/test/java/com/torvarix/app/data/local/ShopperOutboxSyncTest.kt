/*
 * Tests the shopper's offline outbox. Entry completions are queued in ShopperLocalStore, and
 * ShopperOutboxSynchronizer drains them to the server, either directly or inside the unique
 * WorkManager work that ShopperSyncScheduler enqueues. Each test signs a shopper in through
 * AppTestRule, builds a list on the local server and mirrors it into a cleared local store. The
 * first test toggles connectivity through Robolectric's ConnectivityManager shadow and waits for
 * the queued work, while the second calls drain itself to reach the expired-session path. The
 * third taps checks inside MainActivity and compares the server's state. The main looper is idled
 * throughout, because WorkManager starts and finishes its work there.
 */
package com.torvarix.app.data.local

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.torvarix.app.AppTestRule
import com.torvarix.app.MainActivity
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.AuthApi
import com.torvarix.app.data.WorkflowApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ShopperOutboxSyncTest {
    private val rule = AppTestRule()
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(rule).around(compose)
    private val context: Context get() = rule.app
    /**
     * Read on each use, so it always goes through the rule's current Application.
     */
    private val connectivity get() = context.getSystemService(ConnectivityManager::class.java)!!

    @Test
    fun offlineCompletionIsKeptThenSyncsAndARefusedOneBecomesAnIssue() = runBlocking {
        rule.signIn("shopper")
        val token = SessionManager(context).getToken()!!
        val userId = SessionManager(context).currentUser()!!.id
        val api = WorkflowApi()
        val listId = api.createList(token, storeId = 1, name = "Weekly").id
        val milk = api.addEntry(token, listId, "milk")
        val eggs = api.addEntry(token, listId, "eggs")
        val store = freshStore(userId)
        // Seeds the local copy from the server's list so that the queued changes have entries to
        // mark.
        store.replace(userId, api.list(token, listId), null)
        // Another device of the shopper deletes eggs, so the server will refuse completing them.
        api.deleteEntry(token, listId, eggs.id)

        // The device is offline: both changes stay local and pending, the drain waits.
        val online = connectivity.activeNetworkInfo
        // With no active network, the scheduled work stays ENQUEUED below instead of running.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        store.enqueueEntryCompletion(userId, listId, milk.id, completed = true)
        // The returned value identifies the queued change, and it reappears in the expected sync
        // issue at the end.
        val refused = store.enqueueEntryCompletion(userId, listId, eggs.id, completed = true)
        ShopperSyncScheduler.enqueue(context, userId)
        assertEquals(WorkInfo.State.ENQUEUED, outboxWork(userId).state)
        var local = store.observe(userId).first()!!
        assertEquals(2, local.pendingSyncCount)
        // A queued completion shows locally as the "pending" marker, while the server's entry is
        // still incomplete.
        assertEquals("pending", local.activeList!!.entries.single { it.id == milk.id }.completedAt)
        // The server's list now holds only milk, since eggs were deleted there.
        assertNull(api.list(token, listId).entries.single().completedAt)

        // The network comes back (validated, as Android reports it) and the queued drain runs.
        shadowOf(connectivity).setActiveNetworkInfo(online)
        // Restoring the network info is not enough on its own, so rule.online() also tells the app
        // that the network is back.
        rule.online()
        var info = outboxWork(userId)
        // Polls up to 1500 times 20 ms, about 30 s, for the work to finish. return@repeat only
        // skips the remaining sleeps.
        repeat(1500) {
            if (info.state.isFinished) return@repeat
            Thread.sleep(20)
            info = outboxWork(userId)
        }
        assertEquals(WorkInfo.State.SUCCEEDED, info.state)

        val completedOnServer = api.list(token, listId).entries.single().completedAt
        assertNotNull(completedOnServer)
        local = store.observe(userId).first()!!
        // The local entry takes the server's timestamp in place of "pending".
        assertEquals(completedOnServer, local.activeList!!.entries.single { it.id == milk.id }.completedAt)
        assertNull(local.activeList!!.entries.single { it.id == eggs.id }.completedAt)
        assertEquals(0, local.pendingSyncCount)
        // The refused change leaves the pending count, and eggs stay incomplete locally. The
        // change is recorded as an issue that does not need sign-in and carries the server's
        // message.
        assertEquals(listOf(LocalSyncIssue(refused, false, "Entry not found")), local.syncIssues)
    }

    @Test
    fun anExpiredSessionParksTheChangeForSignInWithoutLosingIt() = runBlocking {
        rule.signIn("shopper")
        val token = SessionManager(context).getToken()!!
        val userId = SessionManager(context).currentUser()!!.id
        val api = WorkflowApi()
        val listId = api.createList(token, storeId = 1, name = "Weekly").id
        val bread = api.addEntry(token, listId, "bread")
        val store = freshStore(userId)
        store.replace(userId, api.list(token, listId), null)
        // Logging out invalidates the token on the server, so the drain below meets an expired
        // session.
        AuthApi().logout(token)
        store.enqueueEntryCompletion(userId, listId, bread.id, completed = true)
        val sync = ShopperOutboxSynchronizer(store, WorkflowShopperMutationRemote())

        assertEquals(ShopperOutboxSyncResult.AuthenticationRequired, sync.drain(userId, token))
        val parked = store.observe(userId).first()!!
        assertEquals(1, parked.pendingSyncCount)
        assertEquals("pending", parked.activeList!!.entries.single().completedAt)
        assertTrue(parked.syncIssues.single().authenticationRequired)

        // Signed in again, the app resumes the parked change (as TreasureHuntApp does) and drains.
        val again = AuthApi().login("shopper", "treasure")
        // Parked changes are not sent until they are resumed. After this call, a drain with the
        // new token completes and clears the issue.
        store.resumeAuthenticationRequired(userId)
        assertEquals(ShopperOutboxSyncResult.Complete, sync.drain(userId, again.token))
        assertNotNull(api.list(again.token, listId).entries.single().completedAt)
        assertEquals(emptyList<LocalSyncIssue>(), store.observe(userId).first()!!.syncIssues)
    }

    @Test
    @Config(qualifiers = "w320dp-h780dp-xhdpi")
    fun checkOffsAndStopPicksOnTheScreenReachTheServerOnlineAndAfterAnOutage() {
        rule.signIn("shopper")
        val token = SessionManager(context).getToken()!!
        val userId = SessionManager(context).currentUser()!!.id
        val listId = runBlocking {
            val api = WorkflowApi()
            val id = api.createList(token, storeId = 1, name = "Weekly").id
            api.addEntry(token, id, "Sourdough Bread", selectedProductId = 3)
            api.addEntry(token, id, "Free-Range Eggs 12", selectedProductId = 4)
            // Placed nowhere in the store: the route has no stop for these two.
            api.addEntry(token, id, "saffron")
            api.addEntry(token, id, "candles")
            // The route is built before the app opens, so the Map tab has stops for the two
            // products.
            api.buildRoute(token, id, "Ground")
            id
        }
        network(up = true)
        ActivityScenario.launch<MainActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!).use {
            await("the store picker") { compose.onAllNodesWithText("Torvarix Market Riverside").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Torvarix Market Riverside").performClick()
            checkOff("saffron", "My list")
            checkOff("Sourdough Bread", "Map")
            // The pair lists the done items first and then the items of picked stops. Checking off
            // on the Map both completes the item and picks its stop.
            await("both on the server") { onServer(token, listId) == setOf("saffron", "Sourdough Bread") to setOf("Sourdough Bread") }

            network(up = false)
            checkOff("candles", "My list")
            checkOff("Free-Range Eggs 12", "Map")
            // Offline, the taps only reach the device, where both are queued while the server
            // still holds the earlier pair.
            await("both kept on the device") { runBlocking { ShopperLocalStore(context).observe(userId).first()!!.pendingSyncCount } == 2 }
            assertEquals(setOf("saffron", "Sourdough Bread") to setOf("Sourdough Bread"), onServer(token, listId))
            // Bringing the network back lets the queued changes drain. The final pair then shows
            // both new items done and the eggs' stop picked.
            network(up = true)
            // The picked stops' items count as done on the server too, as on the device.
            await("both on the server") {
                onServer(token, listId) == setOf("saffron", "Sourdough Bread", "candles", "Free-Range Eggs 12") to setOf("Sourdough Bread", "Free-Range Eggs 12")
            }
        }
    }

    /** The items the server has done, and those whose route stop it has picked. */
    private fun onServer(token: String, listId: Long) = runBlocking {
        val api = WorkflowApi()
        val entries = api.list(token, listId).entries
        // Holds the entry ids of the stops whose status is "picked", which are then matched to
        // entries to get their names.
        val picked = api.activeRoute(token, listId).stops.filter { it.status == "picked" }.map { it.shoppingListEntryId }
        entries.filter { it.completedAt != null }.map { it.queryText }.toSet() to entries.filter { it.id in picked }.map { it.queryText }.toSet()
    }

    /** Taps the item's check on the tab's list (on the Map, in the checklist below the current stop). */
    private fun checkOff(item: String, tab: String) {
        val check = hasContentDescription("Check off $item")
        compose.onNodeWithContentDescription(tab).performClick()
        await(item) {
            // On a list tab the test waits for the check to appear. On the Map it retries
            // scrolling the first scrollable node to the "checklist" key until that succeeds,
            // since the list may not be composed yet.
            if (tab != "Map") compose.onAllNodes(check).fetchSemanticsNodes().isNotEmpty()
            else runCatching { compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToKey("checklist") }.isSuccess
        }
        compose.onNode(check).performScrollTo().performClick()
    }

    /**
     * The network info saved when the network goes down and restored when it comes back. It is
     * null before the first outage.
     */
    private var online: NetworkInfo? = null

    /** The device's network as Android reports it, callbacks told: none, or validated internet. */
    private fun network(up: Boolean) {
        if (up) {
            // The network info is restored only when none is active, so coming up while already
            // online leaves the network alone.
            if (connectivity.activeNetwork == null) shadowOf(connectivity).setActiveNetworkInfo(online)
            rule.online()
        } else {
            // An active network is required here. Registered callbacks get onLost so the app sees
            // the outage as it would on a device.
            val network = connectivity.activeNetwork!!
            online = connectivity.activeNetworkInfo
            shadowOf(connectivity).setActiveNetworkInfo(null)
            shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network) }
        }
    }

    /** Waits about 30 s at most; WorkManager starts and ends its work on the main looper. */
    private fun await(what: String, done: () -> Boolean) {
        // Allows 300 rounds of looper and UI idling, each followed by a 100 ms sleep, before
        // failing.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            if (done()) return
            Thread.sleep(100)
        }
        fail("Timed out waiting for $what")
    }

    /** The database outlives a test's Application and the server's ids restart with its seed. */
    private suspend fun freshStore(userId: Long) = ShopperLocalStore(context).apply { clearUser(userId) }

    private fun outboxWork(userId: Long): WorkInfo {
        shadowOf(Looper.getMainLooper()).idle()
        // Work is named per user, and single() requires exactly one work under that name.
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork("shopper-outbox-$userId").get().single()
    }
}
