/*
 * Checks that an action interrupted by a sign-in prompt completes once the user signs in. A sharer
 * creates and shares a list through WorkflowApi, and MainActivity is then launched with the share
 * URL as a VIEW intent. The user taps the copy prompt and signs in as mapper on the screen that
 * follows. The test then polls the server until the signed-in account owns a list with the shared
 * list's name.
 */
package com.torvarix.app.auth

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.torvarix.app.AppTestRule
import com.torvarix.app.MainActivity
import com.torvarix.app.data.WorkflowApi
import kotlinx.coroutines.runBlocking
import localserver.LocalServer
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An action that asked for sign-in resumes after it, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class SignInResumeTest {
    private val host = AppTestRule()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private fun waitFor(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun copyingASharedListResumesAfterSignIn() {
        // A session for the sharer is taken straight from the local server, bypassing the UI.
        val sharer = LocalServer.token("sharer")
        val url = runBlocking {
            val api = WorkflowApi()
            api.shareList(sharer, api.createList(sharer, 1, "Picnic basket").id).url
        }
        // The explicit class sends the link to MainActivity without resolving it through intent
        // filters.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(host.app, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(link).use {
            waitFor("Sign in to copy this list")
            compose.onNodeWithText("Sign in to copy this list").performClick()
            waitFor("Sign in to add an independent copy of the shared list.")
            compose.onNodeWithText("Username").performTextInput("mapper")
            compose.onNodeWithText("Password").performTextInput("treasure")
            compose.onNodeWithText("Sign in").performScrollTo().performClick()
            // Success is judged on the server: each poll idles the UI, reads the stored token (not
            // done while there is none), and looks for the copied list.
            compose.waitUntil(30_000) {
                compose.waitForIdle()
                val token = SessionManager(host.app).token ?: return@waitUntil false
                runBlocking { WorkflowApi().lists(token) }.any { it.name == "Picnic basket" }
            }
        }
    }
}
