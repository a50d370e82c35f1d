/*
 * Draws the update banner the way MainActivity does, inside TreasureTheme with UpdateViewModel
 * from viewModel(). Beforehand it tells the local server which version code its update manifest
 * offers. One test offers a newer version and dismisses the banner. The other offers the app's own
 * version and expects no banner.
 */
package com.torvarix.app.ui

import android.app.Application
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewmodel.compose.viewModel
import com.torvarix.app.AppTestRule
import com.torvarix.app.BuildConfig
import com.torvarix.app.ui.design.TreasureTheme
import localserver.LocalServer
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The update banner as MainActivity draws it, against the local server's update manifest. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateBannerTest {
    private val app = AppTestRule()
    private val compose = createComposeRule()

    /**
     * The chain makes AppTestRule the outer rule, so the app is set up before the compose rule
     * starts and torn down after it ends.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    private lateinit var updates: UpdateViewModel

    private fun show(versionCode: Int) {
        // This is set before setContent, so the view model's check already sees the chosen
        // version.
        LocalServer.setUpdate(versionCode)
        compose.setContent {
            TreasureTheme {
                // This is assigned during composition, so the banner's onDismiss and the test use
                // the same instance.
                updates = viewModel()
                updates.available?.let { UpdateBanner(manifest = it, onDismiss = updates::dismiss) }
            }
        }
    }

    @Test
    fun newerVersionShowsTheBannerUntilDismissed() {
        // One above the app's own version code counts as newer.
        val newer = BuildConfig.VERSION_CODE + 1
        show(newer)
        // The wait is long because the check goes to the server and back before the banner can
        // show.
        compose.waitUntil(30_000) {
            compose.onAllNodesWithText("Version 0.0.$newer is available").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription("Dismiss").assertIsDisplayed().performClick()
        compose.onNodeWithText("Version 0.0.$newer is available").assertDoesNotExist()
    }

    @Test
    fun sameVersionShowsNoBanner() {
        show(BuildConfig.VERSION_CODE)
        // The check runs once; give it time to answer and return to the main thread.
        Thread.sleep(1_000)
        compose.waitForIdle()
        // The substring match catches a banner for any version.
        compose.onNodeWithText("is available", substring = true).assertDoesNotExist()
    }
}
