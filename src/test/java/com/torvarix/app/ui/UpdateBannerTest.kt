package com.torvarix.app.ui

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import com.torvarix.app.BuildConfig
import com.torvarix.app.ui.design.TreasureTheme
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The update banner as MainActivity draws it, against a manifest served on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateBannerTest {
    private val compose = createComposeRule()

    /**
     * The rule's host activity is no part of the app's manifest: register it before launch. The
     * default view model factory keeps the first Application it saw in a static; each test has a
     * new one, so drop the old factory.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<Application>()
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                    .apply { isAccessible = true }
                    .set(null, null)
                base.evaluate()
            }
        }
    }.around(compose)

    private val manifestUrl = URI(System.getProperty("com.torvarix.app.UPDATE_MANIFEST_URL"))
    private val apkUrl = "http://127.0.0.1:${manifestUrl.port}/app/treasure-hunt.apk"
    private val served = CountDownLatch(1)
    private var server: HttpServer? = null

    private fun serveManifestAndShow(versionCode: Int) {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", manifestUrl.port), 0).apply {
            createContext(manifestUrl.path) { exchange ->
                val body = """{"versionCode":$versionCode,"versionName":"0.0.$versionCode","apkUrl":"$apkUrl"}"""
                    .toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
                served.countDown()
            }
            start()
        }
        compose.setContent {
            TreasureTheme {
                val updateViewModel: UpdateViewModel = viewModel()
                updateViewModel.available?.let { UpdateBanner(manifest = it, onDismiss = updateViewModel::dismiss) }
            }
        }
        assertTrue("the manifest was never requested", served.await(10, TimeUnit.SECONDS))
    }

    @After
    fun stopServer() {
        server?.stop(0)
    }

    @Test
    fun newerVersionShowsTheBannerUntilDismissed() {
        val newer = BuildConfig.VERSION_CODE + 1
        serveManifestAndShow(newer)
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("Version 0.0.$newer is available").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText(apkUrl).assertIsDisplayed()
        compose.onNodeWithContentDescription("Dismiss").performClick()
        compose.onNodeWithText("Version 0.0.$newer is available").assertDoesNotExist()
    }

    @Test
    fun sameVersionShowsNoBanner() {
        serveManifestAndShow(BuildConfig.VERSION_CODE)
        // The answer is in; give the check time to parse it and return to the main thread.
        Thread.sleep(1_000)
        compose.waitForIdle()
        compose.onNodeWithText("is available", substring = true).assertDoesNotExist()
    }
}
