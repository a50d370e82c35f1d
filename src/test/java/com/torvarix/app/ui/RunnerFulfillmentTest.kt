package com.torvarix.app.ui

import android.Manifest
import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.torvarix.app.AppTestRule
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.ConfirmManifestRequest
import com.torvarix.app.data.CreateFulfillmentOrderRequest
import com.torvarix.app.data.FulfillmentApi
import com.torvarix.app.data.FulfillmentItemPolicyDraft
import com.torvarix.app.data.FulfillmentQuoteRequest
import com.torvarix.app.data.RunnerPresenceRequest
import com.torvarix.app.data.WorkflowApi
import com.torvarix.app.fulfillment.RunnerHeartbeatService
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import localserver.LocalServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The seeded runner (a member of store 1 of the local server) on shift, and picking a paid order there. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RunnerFulfillmentTest {
    private val app = AppTestRule()
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    private val api = FulfillmentApi()

    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** The runner's view model, made on first use, after the test has signed the runner in. */
    private val vm by lazy { RunnerFulfillmentViewModel(app.app) }

    /**
     * Clicks the node showing [text] once it shows and no command or shown load is running, scrolled
     * into view on the page: a poll can show the next button while the last command still runs, and
     * a command started then is dropped; a load begun before a command can bring back the older batch
     * when it lands after it.
     */
    private fun click(text: String, substring: Boolean = false) {
        compose.waitUntil(20_000) {
            compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() && !vm.busy && !vm.loading
        }
        val node = compose.onAllNodesWithText(text, substring)[0]
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** The camera sees [gtin] printed as an EAN-13 barcode. */
    private fun pointCameraAt(gtin: String) {
        val matrix = MultiFormatWriter().encode(gtin, BarcodeFormat.EAN_13, 420, 160)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
            image.setRGB(x, y, if (matrix[x, y]) 0x000000 else 0xFFFFFF)
        }
        val file = File.createTempFile("camera", ".png").apply { deleteOnExit() }
        ImageIO.write(image, "png", file)
        System.setProperty("com.torvarix.app.CAMERA_IMAGE", file.path)
    }

    /** A shopper at store 1 orders [products] and pays the commitment fee; gives its token and the order id. */
    private fun paidOrder(vararg products: Long): Pair<String, Long> = runBlocking {
        val shopper = LocalServer.token("shopper")
        val lists = WorkflowApi()
        val list = lists.createList(shopper, 1)
        val drafts = products.map { FulfillmentItemPolicyDraft(lists.addEntry(shopper, list.id, "item $it").id, it, "item $it") }
        val quote = api.quote(shopper, FulfillmentQuoteRequest(list.id, items = drafts))
        val order = api.createOrder(shopper, CreateFulfillmentOrderRequest(list.id, quote.id, quote.version, quote.quoteHash, items = drafts))
        api.commitmentCheckout(shopper, order.id, order.version)
        LocalServer.payOrder(order.id)
        shopper to order.id
    }

    private fun presence() = runBlocking { api.runnerProfile(SessionManager(app.app).token!!) }.presence!!

    @Test
    fun checkInStartsTheHeartbeatServiceAndCheckOutStopsIt() {
        app.signIn("runner")
        shadowOf(app.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        compose.setContent { RunnerHomeScreen(vm, signedIn = true, onBack = {}, onOpenBatch = {}, onRequireSignIn = {}) }
        click("Check in and receive work")
        click("Continue")
        waitForText("Checked in and available at this Store")
        val checkedIn = presence()
        assertEquals("checked_in" to 1L, checkedIn.status to checkedIn.storeId)

        // Android runs the service the check-in started; its heartbeat reaches the server.
        val started = shadowOf(app.app).nextStartedService
        assertEquals(RunnerHeartbeatService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(RunnerHeartbeatService::class.java, started).create().startCommand(0, 1)
        compose.waitUntil(30_000) { presence().version > checkedIn.version }

        click("Check out")
        waitForText("Checked out")
        assertEquals("checked_out", presence().status)
        assertEquals(RunnerHeartbeatService::class.java.name, shadowOf(app.app).nextStoppedService.component!!.className)
        service.destroy()
    }

    @Test
    fun acceptStartScanMarkUnavailableFinishAndVerifyTheHandoff() {
        app.signIn("runner")
        runBlocking { api.updatePresence(SessionManager(app.app).token!!, RunnerPresenceRequest("check_in", 1, capacity = 1)) }
        val (shopper, orderId) = paidOrder(1, 3)
        shadowOf(app.app).grantPermissions(Manifest.permission.CAMERA)
        pointCameraAt("5012345000015")

        var open by mutableStateOf<Long?>(null)
        compose.setContent {
            open?.let { RunnerBatchDetailScreen(vm, it, onBack = {}) }
                ?: RunnerHomeScreen(vm, signedIn = true, onBack = {}, onOpenBatch = { open = it }, onRequireSignIn = {})
        }
        click("OFFERED")
        // The clock stands still here, so no poll comes again; the one begun as the batch page opened
        // is stopped, since it could land after a command and bring back the older batch.
        compose.runOnIdle { vm.endPolling() }
        click("Accept assignment")
        click("Start picking")
        click("Scan")
        click("Scan GTIN with camera")
        waitForText("5012345000015")
        compose.onNodeWithText("Scanned item total paid, USD").performTextInput("1.25")
        click("Place in bag")
        waitForText("Put it in bag A1")
        click("Can't find")
        click("Submit")
        click("Finish and create manifests")
        waitForText("Final manifests created for shopper confirmation")

        // The shopper confirms the manifest and opens the handoff code.
        val code = runBlocking {
            val order = api.order(shopper, orderId)
            val manifest = order.manifest!!
            val picked = manifest.items.single { it.fulfillmentResult == "picked" }
            assertEquals("5012345000015" to 125L, picked.gtin to picked.unitPriceCents)
            assertEquals("Sourdough Bread", manifest.items.single { it.fulfillmentResult == "unavailable" }.productName)
            val confirmed = api.confirmManifest(shopper, orderId, ConfirmManifestRequest(order.version, manifest.id, manifest.version, manifest.hash))
            api.handoffCode(shopper, orderId, confirmed.version).code
        }
        compose.runOnIdle { vm.loadBatch(open!!, silent = true) }
        click("Verify TH-", substring = true)
        compose.onNodeWithText("Handoff code").performTextInput(if (code == "000000") "111111" else "000000")
        click("Verify")
        waitForText("That handoff code is not valid")

        click("Verify TH-", substring = true)
        compose.onNodeWithText("Handoff code").performTextClearance()
        compose.onNodeWithText("Handoff code").performTextInput(code)
        click("Verify")
        waitForText("Handoff verified")
        assertEquals("completed", runBlocking { api.order(shopper, orderId) }.status)
    }
}
