/*
 * Drives MainActivity under Robolectric against the local server. It checks what a user reaches
 * from the launcher, from a shared-list link, from a hunt link at start, and from a hunt link sent
 * to a running activity. AppTestRule wraps the Compose rule, so the server, WorkManager and
 * database are reset before any activity starts. Each step waits up to 30 seconds on visible text
 * or content descriptions, and server data is made and read back through WorkflowApi.
 */
package com.torvarix.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.WorkflowApi
import com.torvarix.app.fulfillment.huntDeepLink
import kotlinx.coroutines.runBlocking
import localserver.LocalServer
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start and the navigation: MainActivity from the launcher intent and from links. */
@RunWith(RobolectricTestRunner::class)
class AppNavigationTest {
    /**
     * The rule chain runs host outside compose, so its setup finishes before the empty compose
     * rule attaches to the launched activity.
     */
    private val host = AppTestRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    /**
     * The seeded store that every test picks; the picker must show this exact name.
     */
    private val store = "Torvarix Market Riverside"

    private fun launch(intent: Intent) = ActivityScenario.launch<MainActivity>(intent)

    /**
     * Uses the package manager's real launch intent, so the manifest's launcher entry is what gets
     * started.
     */
    private fun launcherIntent() = host.app.packageManager.getLaunchIntentForPackage(host.app.packageName)!!

    /**
     * setClass pins the link to MainActivity instead of relying on intent filter resolution.
     */
    private fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(host.app, MainActivity::class.java)

    /**
     * Throws once 30 seconds pass without any node showing the text.
     */
    private fun waitFor(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun pickStore() {
        waitFor(store)
        compose.onNodeWithText(store).performClick()
    }

    @Test
    fun startsFromTheLauncherAndEachTabOpensItsScreen() {
        launch(launcherIntent()).use {
            // No store chosen yet: the store picker comes first, then home with the bottom bar.
            waitFor("Choose a Store")
            pickStore()
            waitFor("Treasure Hunt")
            compose.onNodeWithContentDescription("Home, selected").assertExists()
            // Each pair is a tab's content description and the title its screen shows. Ending on
            // Home checks the way back to the first tab.
            for ((tab, title) in listOf("My list" to "My list", "Map" to "Store map", "Hunts" to "Hunts", "Profile" to "Profile", "Home" to "Treasure Hunt")) {
                compose.onNodeWithContentDescription(tab).performClick()
                compose.onNodeWithContentDescription("$tab, selected").assertExists()
                waitFor(title)
            }
        }
    }

    /**
     * Takes the first match because the text can appear more than once. A failed scroll is
     * ignored, since nodes outside a scrollable container cannot be scrolled to.
     */
    private fun tap(text: String) = compose.onAllNodesWithText(text).onFirst().apply { runCatching { performScrollTo() } }.performClick()

    @Test
    fun theRoutePageOpensFromTheListAndSkipsAndPicksStops() {
        host.signIn("walker")
        // A validated network lets the outbox send the stops.
        host.online()
        launch(launcherIntent()).use {
            pickStore()
            compose.onNodeWithContentDescription("My list").performClick()
            for ((query, product) in listOf("bread" to "Sourdough Bread", "eggs" to "Free-Range Eggs 12")) {
                waitFor("Build my route")
                compose.onNode(hasSetTextAction()).performTextInput(query)
                waitFor(product)
                tap(product)
                // The check-off control shows that the product was added before the next search
                // starts.
                compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("Check off $product").fetchSemanticsNodes().isNotEmpty() }
            }
            tap("Build my route")
            waitFor("Store map")
            compose.onNodeWithContentDescription("My list").performClick()
            waitFor("My route")
            tap("My route")
            waitFor("2 stops to go")
            tap("Skip")
            waitFor("1 stops to go")
            tap("Picked")
            val token = SessionManager(host.app).token!!
            // Polls the server rather than the UI, so the test passes only once both stop changes
            // were sent.
            compose.waitUntil(30_000) {
                // WorkManager starts the outbox work on the main looper, which this wait must run.
                compose.waitForIdle()
                runBlocking {
                    val api = WorkflowApi()
                    // single() fails unless store 1 holds exactly the one list built above.
                    // Sorting makes the result independent of stop order.
                    api.activeRoute(token, api.lists(token, 1).single().id).stops.map { it.status }.sorted()
                } == listOf("picked", "skipped")
            }
            compose.onNodeWithContentDescription("Back").performClick()
            waitFor("Build my route")
        }
    }

    @Test
    fun sharedListLinkOpensTheSharedList() {
        // The list belongs to another user, and the app is never signed in here.
        val token = LocalServer.token("sharer")
        val url = runBlocking {
            val api = WorkflowApi()
            val list = api.createList(token, 1, "Picnic basket")
            api.addEntry(token, list.id, "Strawberries")
            api.shareList(token, list.id).url
        }
        launch(link(url)).use {
            waitFor("Shared list")
            waitFor("Picnic basket")
            waitFor("Strawberries")
        }
    }

    private fun openHunt(): Long {
        val token = LocalServer.token("seeker")
        return runBlocking {
            val api = WorkflowApi()
            val list = api.createList(token, 1)
            val entry = api.addEntry(token, list.id, "Saffron threads")
            api.createHunt(token, list.id, entry.id).id
        }
    }

    @Test
    fun huntLinkOpensTheHunt() {
        launch(link(huntDeepLink(openHunt()))).use {
            // The link waits for a store, then opens the hunt's page (a detail page: it has Back).
            pickStore()
            waitFor("Saffron threads")
            compose.onNodeWithContentDescription("Back").assertExists()
        }
    }

    @Test
    fun huntNotificationTappedWhileRunningOpensTheHunt() {
        val huntId = openHunt()
        // buildActivity keeps a handle on the instance so that newIntent can reach it. The
        // activity is torn down by hand at the end.
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcherIntent()).setup()
        pickStore()
        waitFor("Treasure Hunt")
        // singleTop: the tap reaches the running activity as a new intent.
        activity.newIntent(link(huntDeepLink(huntId)))
        waitFor("Saffron threads")
        compose.onNodeWithContentDescription("Back").assertExists()
        activity.pause().stop().destroy()
    }
}
