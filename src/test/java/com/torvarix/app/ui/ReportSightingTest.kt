/*
 * Drives the sighting-report screens under Robolectric against the local server, then checks what
 * the server stored. Before each test, location and camera permissions are granted, a GPS fix is
 * faked and "reporter" signs in. A test then draws a barcode PNG and points the app's camera at it
 * through the com.torvarix.app.CAMERA_IMAGE system property. report() moves one CaptureViewModel
 * through the capture, confirm and upload screens, so the scan, photo, price and map point travel
 * together. The stored results are read back through WorkflowApi, either with the signed-in token
 * or with a hunt owner's token from LocalServer.
 */
package com.torvarix.app.ui

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.torvarix.app.AppTestRule
import com.torvarix.app.auth.AuthViewModel
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.ItemRecord
import com.torvarix.app.data.WorkflowApi
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import java.net.URI
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import localserver.LocalServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The sighting report from the camera to the local server: the stand-in camera sees a barcode image
 * drawn here with ZXing, the shopper is at store 1 of the seed (its Ground map spans 28 x 20 m).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ReportSightingTest {
    /**
     * Outer rule of the chain below, so it is set up before the compose rule and torn down after
     * it.
     */
    private val rule = AppTestRule()
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(rule).around(compose)

    /**
     * A getter, so rule.app is read when a test runs, not while the test object is built before
     * any rule has started.
     */
    private val app get() = rule.app
    private val api = WorkflowApi()
    /**
     * The !! throws when SessionManager holds no token, so this is only usable after rule.signIn.
     */
    private val token get() = SessionManager(app).getToken()!!

    /**
     * Feeds one GPS fix to Robolectric's shadow LocationManager, stamped with both the wall clock
     * and the elapsed-realtime clock of this moment.
     */
    private fun standAt(lat: Double, lng: Double) =
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat
                longitude = lng
                accuracy = 6f
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            },
        )

    @Before
    fun atStoreOneSignedIn() {
        // Granted up front, so the screens find both permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)
        // Every test but whereNoStoreIsCoveredTheShopperSuggestsOne stays here, and the first test
        // expects its report on store map 1.
        standAt(39.7817, -89.6501)
        rule.signIn("reporter")
    }

    /** The camera sees [contents] printed as a [format] barcode, with [price] on the label below it. */
    private fun pointCameraAt(format: BarcodeFormat, contents: String, price: String? = null) {
        // 420 x 160 is only the requested size; ZXing may return a larger matrix, so the image
        // below takes its size from the matrix.
        val matrix = MultiFormatWriter().encode(contents, format, 420, 160)
        // The 120 extra rows under the bars are the strip that holds the price label.
        val image = BufferedImage(matrix.width, matrix.height + 120, BufferedImage.TYPE_INT_RGB)
        // The canvas is painted white first, and the loop sets only dark modules, so the quiet
        // zone and the label strip stay white.
        val label = image.createGraphics().apply { color = Color.WHITE; fillRect(0, 0, image.width, image.height) }
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
            if (matrix[x, y]) image.setRGB(x, y, 0x000000)
        }
        // The baseline sits 30 px above the bottom, inside the 120-px strip; with no price, as in
        // the check-digit test, the strip stays blank.
        if (price != null) label.apply { color = Color.BLACK; font = Font(Font.SANS_SERIF, Font.BOLD, 48); drawString(price, 40, image.height - 30) }
        val file = File.createTempFile("camera", ".png").apply { deleteOnExit() }
        ImageIO.write(image, "png", file)
        // Each call replaces the path, so a later call changes what the camera sees in the middle
        // of a test.
        System.setProperty("com.torvarix.app.CAMERA_IMAGE", file.path)
    }

    /**
     * Polls for up to 20 s for any node whose whole text equals text.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Scans, photographs, confirms price and shelf point, uploads; returns the saved record. */
    private fun report(vm: CaptureViewModel, outcome: String): ItemRecord {
        // Compose state, so each callback's write recomposes into the next screen: "capture", then
        // "confirm", then any other value shows UploadScreen.
        var step by mutableStateOf("capture")
        compose.setContent {
            when (step) {
                "capture" -> CaptureScreen(vm, onCaptured = { step = "confirm" }, onDismiss = null, onDeclineLocation = {}, onOpenPrivacy = {})
                "confirm" -> ConfirmScreen(vm, AuthViewModel(app), onRescan = {}, onSubmit = { vm.submit(); step = "upload" })
                else -> UploadScreen(vm, onBackToForm = {}, onRecordAnother = {}, onClose = {}, onRequireSignIn = {}, onOpenHunt = {})
            }
        }
        // The price on the label is read from the frames before the photo is taken.
        waitForText("3.49")
        compose.onNodeWithText("Take photo").performScrollTo().performClick()
        // The confirm screen is reached once the photo is taken.
        waitForText("Confirm dot location")
        // The photo loads on its own and moves the map down; the tap waits for it.
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("Captured photo").fetchSemanticsNodes().isNotEmpty() }
        // The middle of the drawn floor is the middle of the floor outline, (14, 10).
        compose.onNodeWithContentDescription("Store floor map", substring = true).performScrollTo().performTouchInput { click() }
        // Only after the tap has placed the dot is the location confirmed, then the find
        // submitted.
        compose.onNodeWithText("Confirm dot location").performScrollTo().performClick()
        compose.onNodeWithText("Submit find").performScrollTo().performClick()
        waitForText(outcome)
        // Throws ClassCastException if the outcome text appeared while uploadState was anything
        // other than Success.
        return (vm.uploadState as UploadState.Success).record
    }

    @Test
    fun aScannedEan13ReportReachesTheServerWithPhotoPriceAndShelfPoint() {
        // The label "$3.49" must come back as 349 cents on the saved record.
        pointCameraAt(BarcodeFormat.EAN_13, "4006381333931", "$3.49")
        val record = report(CaptureViewModel(app), "Saved")

        // single() fails on zero or several sightings, so this also checks that the report was
        // stored exactly once.
        val saved = runBlocking { api.mySightings(token) }.single()
        assertEquals(record.id, saved.id)
        assertEquals("4006381333931", saved.gtin)
        assertEquals(349L, saved.priceCents)
        assertEquals(1L, saved.storeMapId)
        // A tap at the centre of the 28 x 20 m floor gives (14, 10); the 0.01 tolerance allows for
        // rounding.
        assertEquals(14.0, saved.mapX!!, 0.01)
        assertEquals(10.0, saved.mapY!!, 0.01)
        val photo = URI(saved.imageUrl).toURL().readBytes()
        // Only the first two bytes are compared: FF D8 is the JPEG start-of-image marker.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), photo.copyOf(2))
    }

    @Test
    fun aBarcodeWithAWrongCheckDigitIsRefused() {
        // ITF-14 carries no check of its own, so the frames decode; the GTIN check must refuse it.
        pointCameraAt(BarcodeFormat.ITF, "14006381333932")
        val vm = CaptureViewModel(app)
        compose.setContent {
            CaptureScreen(vm, onCaptured = {}, onDismiss = null, onDeclineLocation = {}, onOpenPrivacy = {})
        }
        waitForText("Scan the barcode")
        // A refusal has no text to wait for, so the frames get 1.5 s of real time to be decoded
        // before the checks.
        Thread.sleep(1_500)
        compose.waitForIdle()
        // An empty sku and no "Take photo" button together show that nothing locked.
        assertEquals("", vm.sku)
        assertTrue(compose.onAllNodesWithText("Take photo").fetchSemanticsNodes().isEmpty())

        // The same code with its right check digit locks.
        pointCameraAt(BarcodeFormat.ITF, "14006381333938")
        waitForText("Take photo")
        assertEquals("14006381333938", vm.sku)
    }

    @Test
    fun aReportForAHuntLinksTheSightingToTheHunt() {
        // A second user makes the hunt, so the reporter submits into a hunt they do not own.
        val owner = LocalServer.token("owner")
        val hunt = runBlocking {
            val list = api.createList(owner, 1)
            api.createHunt(owner, list.id, api.addEntry(owner, list.id, "Highlighter").id)
        }
        pointCameraAt(BarcodeFormat.EAN_13, "4006381333931", "$3.49")
        // prepareHuntReport runs before report(), so the upload is tied to the hunt; success then
        // shows "Submitted to Hunt" rather than "Saved".
        val vm = CaptureViewModel(app).apply { prepareHuntReport(hunt.id) }

        val record = report(vm, "Submitted to Hunt")

        // Read with the owner's token: the hunt must hold exactly one submission, and it must
        // point at the uploaded sighting.
        val submission = runBlocking { api.huntSubmissions(owner, hunt.id) }.single()
        assertEquals(record.id, submission.sightingId)
    }

    @Test
    fun whereNoStoreIsCoveredTheShopperSuggestsOne() {
        // Replaces the fix set in @Before with a point where the test expects no covered store.
        standAt(39.9, -89.9)
        compose.setContent {
            CaptureScreen(CaptureViewModel(app), onCaptured = {}, onDismiss = null, onDeclineLocation = {}, onOpenPrivacy = {})
        }
        waitForText("Suggest this store")
        // The server wants the store named.
        compose.onNodeWithText("Suggest this store").performScrollTo().performClick()
        waitForText("Name the store")
        // The name field is matched by its label text.
        compose.onNodeWithText("Store name (if you know it)").performTextInput("Hilltop Foods")
        // The same button is tapped a second time, now with a name, to send the suggestion.
        compose.onNodeWithText("Suggest this store").performScrollTo().performClick()
        waitForText("Thanks — suggestion sent. We'll review this location.")
    }
}
