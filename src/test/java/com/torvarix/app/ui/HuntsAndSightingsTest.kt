/*
 * Plays hunts and sightings on their Compose screens against the local server: joining and leaving
 * a hunt, the owner deciding its submissions, paging through my sightings into one sighting's
 * detail, and the sign-in prompt when signed out. huntBy and sighting create data directly with
 * tokens from LocalServer, whichever user the app is signed in as. Each test then signs the app
 * in, builds a ShopperViewModel, shows a screen and waits for its text before tapping. Results are
 * checked both on screen and through WorkflowApi.
 */
package com.torvarix.app.ui

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import com.torvarix.app.AppTestRule
import com.torvarix.app.data.HuntRecord
import com.torvarix.app.data.ItemForm
import com.torvarix.app.data.ItemRecord
import com.torvarix.app.data.ItemsApi
import com.torvarix.app.data.StoreSummary
import com.torvarix.app.data.WorkflowApi
import com.torvarix.app.ui.design.TreasureTheme
import java.io.File
import kotlinx.coroutines.runBlocking
import localserver.LocalServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Hunts, a hunt's detail, my sightings and a sighting's detail, driven on their screens against the local server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HuntsAndSightingsTest {
    private val app = AppTestRule()
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    private val api = WorkflowApi()
    private val store = StoreSummary(1, "Torvarix Market Riverside")

    /** [owner] asks for a hunt for "Whole Milk" at store 1. */
    private fun huntBy(owner: String): HuntRecord = runBlocking {
        // The owner's token comes from the server directly, so the app's own session is left
        // alone.
        val token = LocalServer.token(owner)
        val list = api.createList(token, store.id)
        // The hunt is opened on the list's single Whole Milk entry.
        api.createHunt(token, list.id, api.addEntry(token, list.id, "Whole Milk").id)
    }

    /** A sighting of the product with [gtin] on store 1's map, reported by the holder of [token]. */
    private fun sighting(token: String, gtin: String): ItemRecord = runBlocking {
        // The photo is a temporary three-byte file, uploaded through its file URI.
        val photo = File.createTempFile("shelf", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        ItemsApi().createItem(app.app.contentResolver, Uri.fromFile(photo),
            ItemForm(gtin, null, 129, "USD", null, null, null, false, "Ground", 1, "a1", null, null, false), token)
    }

    /**
     * Polls for up to 30 s until at least one node shows the text.
     */
    private fun waitForText(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun hunterJoinsAndLeavesAHunt() {
        val hunt = huntBy("mapper")
        app.signIn("hunter")
        // Selecting store 1 puts the hunt created there in view.
        val vm = ShopperViewModel(app.app).apply { selectStore(store) }
        compose.setContent { TreasureTheme { HuntsScreen(vm, {}, {}, {}) } }
        val token = LocalServer.token("hunter")

        waitForText("Join this Hunt")
        compose.onNodeWithText("Join this Hunt").performClick()
        waitForText("Leave Hunt")
        // Waiting for claimingHuntId to clear means the request is over before the server is
        // asked.
        compose.waitUntil(30_000) { vm.claimingHuntId == null }
        assertTrue(runBlocking { api.hunt(token, hunt.id) }.claimedByMe)

        compose.onNodeWithText("Leave Hunt").performClick()
        waitForText("Join this Hunt")
        compose.waitUntil(30_000) { vm.claimingHuntId == null }
        assertTrue(!runBlocking { api.hunt(token, hunt.id) }.claimedByMe)

        // With the network down, a join is taken back and the page stays.
        LocalServer.outage(true)
        compose.onNodeWithText("Join this Hunt").performClick()
        // The button must read Join again and the failed claim must have settled.
        compose.waitUntil(30_000) {
            compose.onAllNodesWithText("Join this Hunt").fetchSemanticsNodes().isNotEmpty() && vm.claimingHuntId == null
        }
    }

    @Test
    fun ownerRejectsOneSubmissionAndAcceptsAnother() {
        val hunt = huntBy("mapper")
        val hunter = LocalServer.token("hunter")
        runBlocking {
            // The hunter submits two sightings with different GTINs, one after the other, to the
            // mapper's hunt.
            api.submitHuntSighting(hunter, hunt.id, sighting(hunter, "5012345000015").id)
            api.submitHuntSighting(hunter, hunt.id, sighting(hunter, "5012345000022").id)
        }
        app.signIn("mapper")
        val vm = ShopperViewModel(app.app)
        compose.setContent { TreasureTheme { HuntDetailScreen(vm, hunt.id, {}, {}, {}, {}) } }

        // The submissions have loaded once this product's name shows.
        waitForText("Semi-Skimmed Milk 1L")
        // Submissions are listed in the order they came in: Whole Milk first.
        compose.onAllNodesWithText("Reject")[0].performScrollTo().performClick()
        waitForText("REJECTED")
        // With the first submission rejected, only one Accept sighting button is left.
        compose.onNodeWithText("Accept sighting").performScrollTo().performClick()
        waitForText("ACCEPTED")

        val decided = runBlocking { api.huntSubmissions(LocalServer.token("mapper"), hunt.id) }
        // Decisions are kept in submission order, and accepting one marks the hunt found, which
        // can be read without a token.
        assertEquals(listOf("rejected", "accepted"), decided.map { it.status })
        assertEquals("found", runBlocking { api.hunt(null, hunt.id) }.status)
    }

    @Test
    fun mySightingsPagesOnAndOpensADetail() {
        val token = LocalServer.token("hunter")
        // The oldest report, the only Sourdough Bread, comes last: on the second page of 50.
        sighting(token, "5012345000039")
        repeat(50) { sighting(token, "5012345000015") }
        app.signIn("hunter")
        val vm = ShopperViewModel(app.app)
        var openId by mutableStateOf<Long?>(null)
        compose.setContent {
            TreasureTheme {
                // Opening a sighting swaps the list for its detail; the detail's back callback
                // clears openId and returns to the list.
                when (val id = openId) {
                    null -> MySightingsScreen(vm, {}, { openId = it }, {}, {})
                    else -> SightingDetailScreen(vm, id, { openId = null })
                }
            }
        }

        // A first page of 50 is shown as 50+.
        waitForText("50+ reports")
        // The list is scrolled to its load-more item by key before the button is tapped.
        compose.onNode(hasScrollToKeyAction()).performScrollToKey("load-more")
        compose.onNodeWithText("Load more").performClick()
        waitForText("51 reports")
        // The bread's id is its key in the list, which is used to scroll it into view.
        val bread = vm.mySightings.single { it.gtin == "5012345000039" }
        compose.onNode(hasScrollToKeyAction()).performScrollToKey(bread.id)
        compose.onNodeWithText("Sourdough Bread").performClick()

        waitForText("REPORT INFORMATION")
        compose.onNodeWithText("5012345000039").assertExists()
        waitForText("Confirmed point on floor Ground")
    }

    @Test
    fun signedOutHunterIsAskedToSignIn() {
        huntBy("mapper")
        var askedToSignIn = false
        val vm = ShopperViewModel(app.app).apply { selectStore(store) }
        // No sign-in happens here; the fourth callback records that the screen asked for one.
        compose.setContent { TreasureTheme { HuntsScreen(vm, {}, {}, { askedToSignIn = true }) } }

        waitForText("Sign in to join")
        compose.onNodeWithText("Sign in to join").performScrollTo().performClick()
        assertTrue(askedToSignIn)
    }
}
