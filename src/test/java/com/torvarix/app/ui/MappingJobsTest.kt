/*
 * Runs the mapper's two ways to map store 1 end to end: an AR survey replayed from a synthetic
 * walk through MappingViewModel, and a step-based walk fed by shadow sensors on the Compose
 * screens. walkArSurvey signs in and points ArWalk at a walk file. It then prepares mapping, draws
 * every frame and waits for the live map and, when that map has a route, for the live draft. The
 * AR tests then finish and approve the map, upload its stills and check that the face in them is
 * pixelated, refuse a walk too short for a route, or export the survey from history. until polls a
 * condition, idling the main looper and Compose between checks.
 */
package com.torvarix.app.ui

import android.Manifest
import android.app.Activity
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import androidx.camera.core.StandInCamera
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.viewmodel.compose.viewModel
import com.torvarix.app.AppTestRule
import com.torvarix.app.data.StoreMapsApi
import com.torvarix.stubs.arcore.ArWalk
import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder

/** A mapper maps store 1: an AR survey played from a walk file, or a step-counted walk. */
@RunWith(RobolectricTestRunner::class)
class MappingJobsTest {
    private val app = AppTestRule()
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    @After fun forgetWalk() {
        // System properties are process-wide, so both are cleared after each test.
        System.clearProperty(ArWalk.PROPERTY)
        System.clearProperty(StandInCamera.IMAGE_PROPERTY)
    }

    private fun until(what: String, condition: () -> Boolean) {
        // This loop runs the main looper as well as Compose and sleeps 20 ms between checks; past
        // 30 s, check throws naming what was awaited.
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            Thread.sleep(20)
        }
    }

    /**
     * Walks forward [step] m a frame, 10 frames a second, down a corridor 2.4 m wide to a wall 8 m ahead,
     * the camera's pictures turning [rotation] degrees clockwise to stand upright.
     */
    private fun walkFile(frames: Int, step: Double, rotation: Int): File = File.createTempFile("walk", ".jsonl").apply {
        deleteOnExit()
        val lines = mutableListOf("""{"image_width":640,"image_height":480,"fx":500,"fy":500,"cx":320,"cy":240,"fps":30,"rotation_degrees":$rotation}""")
        for (i in 0 until frames) {
            val z = -step * i
            val depth = ByteBuffer.allocate(32 * 24 * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (v in 0 until 24) for (u in 0 until 32) {
                val dx = (u + 0.5 - 16) / 25.0
                val dy = -(v + 0.5 - 12) / 25.0
                var t = 8.0 + z
                if (dy < 0) t = min(t, 1.4 / -dy)
                // u + 0.5 − 16 is never zero for a whole u, so dx is never 0 here.
                t = min(t, 1.2 / abs(dx))
                depth.putShort((t * 1000).roundToInt().toShort())
            }
            // Poses are 100 ms apart, moving along −z from 1 m behind the origin.
            lines += """{"timestamp_ns":${1_000_000_000L + i * 100_000_000L},"pose":[0.3,1.4,${z - 1},0,0,0,1],""" +
                """"depth":{"width":32,"height":24,"mm":"${Base64.getEncoder().encodeToString(depth.array())}"}}"""
        }
        writeText(lines.joinToString("\n"))
    }

    /**
     * What the camera sees: grey, with a face finely checked in two skin tones at x 60..99, y 30..79,
     * or lying on its side at x 50..109, y 40..79.
     */
    private fun facePicture(sideways: Boolean = false): File = File.createTempFile("face", ".png").apply {
        deleteOnExit()
        val picture = BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until 120) for (x in 0 until 160) {
            val face = if (sideways) x in 50 until 110 && y in 40 until 80 else x in 60 until 100 && y in 30 until 80
            // (x / 2 + y / 2) % 2 flips every two pixels, so the face is a board of 2 × 2 squares
            // in alternating tones on a 160 × 120 picture.
            picture.setRGB(x, y, if (!face) 0x808080 else if ((x / 2 + y / 2) % 2 == 0) 0xE6B496 else 0xBE8C6E)
        }
        ImageIO.write(picture, "png", this)
    }

    /** The mapper sets up an AR survey of store 1 and walks it until the live map has caught up. */
    private fun walkArSurvey(frames: Int, step: Double, rotation: Int = 0): MappingViewModel {
        // The app is signed in and the walk file is set before the view model is built.
        app.signIn("mapper")
        System.setProperty(ArWalk.PROPERTY, walkFile(frames, step, rotation).path)
        val vm = MappingViewModel(app.app)
        until("stores") { vm.stores.isNotEmpty() }
        vm.configureMapper(true)
        vm.selectStore(1)
        // prepareMapping must succeed, and startSensors must leave the phase at TRACKING before
        // any frame is drawn.
        assertTrue(vm.prepareMapping())
        vm.startSensors(Robolectric.buildActivity(Activity::class.java).setup().get())
        assertEquals(MappingPhase.TRACKING, vm.phase)
        vm.arEngine.onSurfaceCreated(null, null)
        vm.arEngine.onSurfaceChanged(null, 1080, 1920)
        repeat(frames + 2) { vm.arEngine.onDrawFrame(null) }
        // One frame in five carries depth, so 60 frames settle at 12 depth frames and 40 frames at
        // 8.
        until("the live map") { vm.liveMapPreview?.report?.depthFrames == frames / 5 }
        // The first map with a route goes live on the server as the survey's draft.
        if (vm.liveMapPreview!!.geometry.edges.isNotEmpty()) until("the live draft") { vm.liveSyncStatus.startsWith("Live on admin") }
        return vm
    }

    @Test
    fun arSurveyFinalizesItsDraftWithEvidenceAndUploadsItsStillsWithTheFaceBlurred() {
        System.setProperty(StandInCamera.IMAGE_PROPERTY, facePicture().path)
        val vm = walkArSurvey(60, 0.05)
        assertEquals(listOf("n0", "p1"), vm.liveMapPreview!!.geometry.nodes.map { it.id })

        vm.finishMapping()
        until("the finalized draft") { vm.phase == MappingPhase.SAVED }
        val saved = vm.savedMap!!
        assertEquals("pending_review", saved.status)
        assertEquals(vm.arStatus.surveyId, saved.surveyId)
        // Once approved on the server, this draft is the latest map for store 1's Ground floor,
        // with the same nodes and an outline of at least three points.
        LocalServer.approveMap(saved.id)
        val latest = runBlocking { StoreMapsApi().latestMap(1, "Ground") }
        assertEquals(saved.id, latest.id)
        assertEquals(listOf("n0", "p1"), latest.geometry.nodes.map { it.id })
        assertTrue(latest.geometry.floorOutline.size >= 3)

        // The checked area stays 4 pixels inside the face at x 60..99, y 30..79, counting the
        // right-hand neighbour x + 1 as well.
        assertStillsUploadedWithTheFaceBlurred(vm, saved.surveyId, 64 until 95, 34 until 76)
    }

    @Test
    fun aSurveyRecordedInPortraitHasItsSidewaysFaceBlurredToo() {
        System.setProperty(StandInCamera.IMAGE_PROPERTY, facePicture(sideways = true).path)
        val vm = walkArSurvey(60, 0.05, rotation = 90)
        vm.finishMapping()
        until("the finalized draft") { vm.phase == MappingPhase.SAVED }
        // For the sideways face at x 50..109, y 40..79, the same 4-pixel margin gives x 54..104
        // and y 44..75.
        assertStillsUploadedWithTheFaceBlurred(vm, vm.savedMap!!.surveyId, 54 until 105, 44 until 76)
    }

    /** The face in the camera's picture lies at [xs], [ys] well inside its edges. */
    private fun assertStillsUploadedWithTheFaceBlurred(vm: MappingViewModel, surveyId: String, xs: IntRange, ys: IntRange) {
        // The stills are planned from the poses, decoded from the recording, their face pixelated,
        // and uploaded; then the recording is deleted.
        vm.exportAndUploadStills()
        // Either outcome ends the wait, so a failed upload fails the next assertion with its
        // message instead of timing out.
        until("the stills") { vm.stillsStatus.startsWith("Price stills") || vm.stillsStatus.startsWith("Stills upload failed") }
        assertEquals("Price stills uploaded — recording deleted", vm.stillsStatus)
        assertFalse(File(vm.surveyBundlePath, "session.mp4").exists())
        // The server's stills archive is read into a map from entry name to bytes.
        val files = ZipInputStream(LocalServer.stills(surveyId).inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.associate { it.name to zip.readBytes() }
        }
        val index = String(files.getValue("stills_index.jsonl")).lines().filter { it.isNotBlank() }.map { Json.parseToJsonElement(it).jsonObject }
        assertTrue(index.isNotEmpty())
        // Each index line must report its faces blurred.
        assertTrue(index.all { it["faces_blurred"]!!.jsonPrimitive.int == 1 })
        // The face's fine checks are gone: side by side, its pixels now differ only a little.
        val still = ImageIO.read(files.getValue(index.first()["file"]!!.jsonPrimitive.content).inputStream())
        // shr 8 and 0xff takes the green channel. Unblurred, the two tones differ there by 0xB4 −
        // 0x8C = 40, and half of the neighbouring pairs cross a square's edge, so the average
        // would be about 20, well above 8.
        val steps = ys.flatMap { y -> xs.map { x -> abs((still.getRGB(x, y) shr 8 and 0xff) - (still.getRGB(x + 1, y) shr 8 and 0xff)) } }
        assertTrue(steps.average() < 8)
    }

    @Test
    fun arSurveyTooShortForARouteIsRefused() {
        // 40 frames at 0.03 m cover 39 × 0.03 = 1.17 m, under 1.5 m, so the live map has no edge
        // and walkArSurvey skips the live-draft wait.
        val vm = walkArSurvey(40, 0.03)
        vm.finishMapping()
        assertEquals("Keep walking until the automatic map has at least two route samples.", vm.message)
        // Finishing is refused with a message, and the survey keeps tracking.
        assertEquals(MappingPhase.TRACKING, vm.phase)
    }

    @Test
    fun surveyHistoryListsTheSurveyAndExportsItsZip() {
        val vm = walkArSurvey(60, 0.05)
        vm.finishMapping()
        val surveyId = vm.arStatus.surveyId
        until("the finalized draft") { vm.phase == MappingPhase.SAVED }

        compose.setContent { SurveyHistoryScreen(onBack = {}) }
        until("the survey listed") { compose.onAllNodesWithText(surveyId).fetchSemanticsNodes().isNotEmpty() }
        // The history screen shows the finished survey with its 60 poses and 12 depth frames.
        compose.onNodeWithText("60 poses • 12 depth frames", substring = true).assertExists()
        compose.onNodeWithText("Save ZIP to Downloads").performScrollTo().performClick()
        until("the export") {
            compose.onAllNodesWithText("Saved to Downloads/Treasure Hunt/", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        // The export also leaves a copy in the cache directory under survey_exports, named after
        // the survey.
        val zip = File(app.app.cacheDir, "survey_exports/treasure-hunt-survey-$surveyId.zip")
        val names = ZipFile(zip).use { z -> z.entries().toList().map { it.name } }
        assertTrue(names.containsAll(listOf("manifest.json", "poses.jsonl", "events.jsonl", "session.mp4")))
    }

    @Test
    fun stepCountedMapIsSaved() {
        app.signIn("mapper")
        // The step fallback gets activity recognition, plus a game rotation vector sensor and a
        // step detector registered on the shadow SensorManager.
        shadowOf(app.app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        val sensors = shadowOf(app.app.getSystemService(SensorManager::class.java))
        val rotation = SensorBuilder.newBuilder().setType(Sensor.TYPE_GAME_ROTATION_VECTOR).build().also(sensors::addSensor)
        val steps = SensorBuilder.newBuilder().setType(Sensor.TYPE_STEP_DETECTOR).build().also(sensors::addSensor)
        lateinit var vm: MappingViewModel
        // The view model comes from viewModel() inside the composition, and capturing swaps setup
        // for the mapping screen once Start Mapping is tapped.
        compose.setContent {
            vm = viewModel()
            var capturing by remember { mutableStateOf(false) }
            if (capturing) MappingScreen(vm, onDone = {}, onCancel = {})
            else MappingSetupScreen(vm, onStart = { capturing = true }, onPreviousSurveys = {}, onBack = {})
        }
        // vm is assigned during composition, so it is first used once Compose is idle.
        compose.runOnIdle { vm.configureMapper(true) }
        until("stores") { vm.stores.isNotEmpty() }
        compose.onNodeWithText("Step-based fallback").performScrollTo().performClick()
        compose.onNodeWithText("Start Mapping").performScrollTo().performClick()
        until("tracking") { vm.phase == MappingPhase.TRACKING }

        compose.runOnIdle {
            // A game rotation vector of (0, 0, 0, 1) is the identity rotation, so the three step
            // events that follow carry no turn.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, floatArrayOf(0f, 0f, 0f, 1f)).build())
            repeat(3) { sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(steps, floatArrayOf(1f)).build()) }
        }
        compose.onNodeWithText("3 steps", substring = true).assertExists()
        compose.onNodeWithText("Aisle").performScrollTo().performClick()
        compose.onNodeWithText("Finish survey").performScrollTo().performClick()
        compose.onNodeWithText("Save map revision").performScrollTo().performClick()
        until("the saved map") { vm.phase == MappingPhase.SAVED }
        compose.onNodeWithText("Map saved.").assertExists()

        LocalServer.approveMap(vm.savedMap!!.id)
        val latest = runBlocking { StoreMapsApi().latestMap(1, "Ground") }
        // The walk runs from n0 at 0 to n1 at 2.25 m, which is 0.75 m for each of the 3 steps, and
        // the map records its capture method as pdr_manual.
        assertEquals(listOf("n0" to 0.0, "n1" to 2.25), latest.geometry.nodes.map { it.id to it.y })
        assertEquals("pdr_manual", latest.captureMethod)
    }
}
