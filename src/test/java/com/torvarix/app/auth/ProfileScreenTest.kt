/*
 * Drives ProfileScreen inside TreasureTheme against the local server. Each test types into the
 * labelled fields, taps buttons by their text, and then waits for a text that shows the outcome.
 * AppTestRule is the outer rule, so the app side is ready before the compose rule sets content and
 * is torn down after it. The Google test sets a system property named by the credential provider's
 * GOOGLE_ACCOUNT constant, and noGoogleAccount clears it after every test so later tests start
 * with no account.
 */
package com.torvarix.app.auth

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl
import androidx.lifecycle.viewmodel.compose.viewModel
import com.torvarix.app.AppTestRule
import com.torvarix.app.ui.ProfileScreen
import com.torvarix.app.ui.design.TreasureTheme
import localserver.LocalServer
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Sign-in, registration, sign-out and roles on the profile screen, against the local server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ProfileScreenTest {
    private val compose = createComposeRule()
    private val app = AppTestRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    private fun show() {
        compose.setContent {
            TreasureTheme {
                // The screen gets a fresh view model, null for its second argument and no-op
                // lambdas for the rest, so any navigation it triggers does nothing here.
                ProfileScreen(viewModel(), null, {}, {}, {}, {}, {}, {}, {}, {})
            }
        }
    }

    @After
    fun noGoogleAccount() {
        System.clearProperty(CredentialProviderPlayServicesImpl.GOOGLE_ACCOUNT)
    }

    /**
     * Polls for up to 30 s until some node shows the text, because the server's replies arrive
     * asynchronously.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) {
        // Scrolls to the node first, because the screen scrolls and the button may lie below the
        // visible part.
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    /**
     * Registration passes "Create account" as the button, and signing in uses the default label.
     */
    private fun signIn(username: String, password: String, button: String = "Sign in") {
        compose.onNodeWithText("Username").performTextInput(username)
        compose.onNodeWithText("Password").performTextInput(password)
        click(button)
    }

    @Test
    fun registerSignOutAndSignInWithThePassword() {
        show()
        // Switches the form to registration, after which the submit button reads "Create account".
        click("New here? Create an account")
        signIn("ada", "open sesame", button = "Create account")
        waitFor("Signed in")
        click("Sign out")
        waitFor("Continue with Google")
        signIn("ada", "open sesame")
        waitFor("Signed in")
    }

    @Test
    fun wrongPasswordShowsTheServersError() {
        show()
        signIn("mapper", "not the password")
        // The server's error text appears on screen unchanged, and the screen stays signed out.
        waitFor("Wrong username or password")
        compose.onNodeWithText("Signed in").assertDoesNotExist()
    }

    @Test
    fun googleSignInSignsInTheNamedAccount() {
        show()
        click("Continue with Google")
        // With the property unset, the flow reports that there is no account and signs nobody in.
        waitFor("No Google account on this device — add one in system settings first")

        // The account is made known to the local server and given the runner role first. The
        // Google sign-in then lands on a profile that shows runner shifts.
        LocalServer.token("ada@example.com")
        LocalServer.grantRole("ada@example.com", "runner")
        System.setProperty(CredentialProviderPlayServicesImpl.GOOGLE_ACCOUNT, "ada@example.com")
        click("Continue with Google")
        waitFor("Runner shifts")
    }

    @Test
    fun mapperAndRunnerCapabilitiesFollowTheAccountsRoles() {
        show()
        // The seeded mapper account sees mapping and survey history but no runner shifts, and the
        // runner account sees shifts but no store mapping.
        signIn("mapper", "treasure")
        waitFor("Map a store")
        compose.onNodeWithText("Survey history").assertExists()
        compose.onNodeWithText("Runner shifts").assertDoesNotExist()

        click("Sign out")
        waitFor("Continue with Google")
        signIn("runner", "treasure")
        waitFor("Runner shifts")
        compose.onNodeWithText("Map a store").assertDoesNotExist()
    }

    @Test
    fun aSessionTheServerNoLongerKnowsEndsOnRefresh() {
        // The session is stored on the device before the server forgets it. Showing the screen
        // then refreshes the session, and that refresh must end in the signed-out state.
        app.signIn("mapper")
        LocalServer.reset()
        show()
        waitFor("Continue with Google")
        compose.onNodeWithText("Signed in").assertDoesNotExist()
    }
}
