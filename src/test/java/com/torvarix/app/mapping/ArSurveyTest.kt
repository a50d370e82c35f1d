/*
 * Plays synthetic ARCore walks through ArCoreSurveyEngine under Robolectric and checks what a
 * survey yields: the live preview rebuilt by OnDeviceMapReconstructor, the finished bundle's
 * manifest, poses and recording, and the depth counts in the status. walk writes a JSONL file of
 * camera intrinsics followed by one pose and one depth image per frame. survey points ArWalk at
 * that file through a system property, starts the engine, marks an entrance and draws the frames.
 * It then idles the main looper and returns the engine with a reader of its latest status.
 * forgetWalk clears the property after each test.
 */
package com.torvarix.app.mapping

import android.app.Activity
import android.app.Application
import android.os.Looper
import com.torvarix.stubs.arcore.ArWalk
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ArSurveyTest {
    @get:Rule val folder = TemporaryFolder()

    @After fun forgetWalk() { System.clearProperty(ArWalk.PROPERTY) }

    /** Walks forward (-z) [step] m a frame, 10 frames a second, down a corridor 2.4 m wide to a wall [far] m ahead. */
    private fun walk(frames: Int, step: Double, far: Double): File = folder.newFile().apply {
        // The first line holds the camera intrinsics, and each later line is one frame.
        val lines = mutableListOf("""{"image_width":640,"image_height":480,"fx":500,"fy":500,"cx":320,"cy":240,"fps":30}""")
        for (i in 0 until frames) {
            val z = -step * i
            // 32 × 24 depth samples of two bytes each make 1536 bytes, written little-endian.
            val depth = ByteBuffer.allocate(32 * 24 * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (v in 0 until 24) for (u in 0 until 32) {
                // Each sample's ray runs through its cell centre over a focal length of 25 cells.
                // For u = 0, dx = (0.5 − 16) / 25 = −0.62, so the side wall 1.2 m away is met at
                // 1.2 / 0.62 ≈ 1.94 m.
                val dx = (u + 0.5 - 16) / 25.0
                val dy = -(v + 0.5 - 12) / 25.0
                var t = far + z // the far wall
                // The nearest surface wins. In the bottom row dy = −0.46, so the floor is met at
                // about 3.04 m, before the far wall.
                if (dy < 0) t = min(t, 1.4 / -dy) // the floor, 1.4 m below the camera
                if (dx != 0.0) t = min(t, 1.2 / kotlin.math.abs(dx)) // the side walls
                // Depth is stored in whole millimetres; even 8192 mm fits below the signed Short
                // limit of 32767.
                depth.putShort((t * 1000).roundToInt().toShort())
            }
            val mm = Base64.getEncoder().encodeToString(depth.array())
            // Frames are 100 ms apart starting at 1 s, and the camera moves only along z, starting
            // 1 m behind the origin; the other pose values stay fixed.
            lines += """{"timestamp_ns":${1_000_000_000L + i * 100_000_000L},"pose":[0.3,1.4,${z - 1},0,0,0,1],""" +
                """"depth":{"width":32,"height":24,"mm":"$mm"}}"""
        }
        writeText(lines.joinToString("\n"))
    }

    /**
     * The error callback throws, so any engine error fails the test; status keeps whatever the
     * status callback last delivered.
     */
    private fun survey(frames: Int, step: Double = 0.05, far: Double = 8.0): Pair<ArCoreSurveyEngine, () -> ArSurveyStatus> {
        System.setProperty(ArWalk.PROPERTY, walk(frames, step, far).path)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var status = ArSurveyStatus()
        val engine = ArCoreSurveyEngine(activity, {}, { status = it }, { throw AssertionError(it) })
        assertEquals(ArSurveyStartResult.Started, engine.start(activity, SurveyMetadata(7, "1", "Corner Store")))
        engine.markEvent("map_node:entrance", "Entrance", "n0")
        // The surface calls take null arguments, and there are two more draws than the walk has
        // frames.
        engine.onSurfaceCreated(null, null)
        engine.onSurfaceChanged(null, 1080, 1920)
        repeat(frames + 2) { engine.onDrawFrame(null) }
        // Running what was posted to the main looper lets queued callbacks, status updates among
        // them, land before the status is read.
        shadowOf(Looper.getMainLooper()).idle()
        return engine to { status }
    }

    @Test
    fun surveyPlayedFromWalkWritesItsBundleAndGrowsTheLivePreview() {
        // 60 frames at the default 0.05 m cover 59 × 0.05 = 2.95 m.
        val (engine, status) = survey(60)
        val cacheDir = folder.newFolder()

        val archive = engine.createPreviewArchive(cacheDir)!!
        val preview = runBlocking { OnDeviceMapReconstructor().reconstruct(archive.file) }
        assertNull(livePreviewDiscardCode(status().surveyId, 1, status().surveyId, 1, 0, preview))
        // n0 is the entrance marked in survey; the preview adds one further node, p1, and joins
        // the two with a single edge.
        assertEquals(listOf("n0", "p1"), preview.geometry.nodes.map { it.id })
        assertEquals(1, preview.geometry.edges.size)
        assertTrue(preview.geometry.floorOutline.size >= 3)
        assertTrue(preview.geometry.obstacleOutlines.isNotEmpty())
        // Depth is kept on every fifth frame, so frames 0, 5, …, 55 give 12.
        assertEquals(12, preview.report.depthFrames)
        assertEquals(1, preview.report.puzzlePieces)

        val bundle = engine.finish()!!
        val manifest = Json.parseToJsonElement(File(bundle, "manifest.json").readText()).jsonObject
        assertEquals(status().surveyId, manifest["survey_id"]!!.jsonPrimitive.content)
        assertEquals(60, manifest["pose_count"]!!.jsonPrimitive.int)
        assertEquals(12, manifest["depth_frame_count"]!!.jsonPrimitive.int)
        assertEquals(500.0, manifest["camera"]!!.jsonObject["fx"]!!.jsonPrimitive.double, 0.0)
        val poses = File(bundle, "poses.jsonl").readLines().map { Json.parseToJsonElement(it).jsonObject }
        poses.forEachIndexed { i, pose ->
            assertEquals(0.0, pose["x"]!!.jsonPrimitive.double, 1e-5)
            // Map coordinates start at the first pose: its x of 0.3 reads as 0, and each 0.05 m
            // step down −z adds 0.05 to map_y_m.
            assertEquals(0.05 * i, pose["map_y_m"]!!.jsonPrimitive.double, 1e-5)
        }
        assertTrue(File(bundle, "session.mp4").length() > 0)
        assertTrue(engine.exportEvidenceZip(cacheDir)!!.isFile)
    }

    @Test
    fun surveyTooShortGivesNoMapToFinishWith() {
        val (engine, _) = survey(20)
        // Under 30 poses there is no preview at all; once there is, a walk under 1.5 m has no route.
        assertNull(engine.createPreviewArchive(folder.newFolder()))
        // 30 frames cover 29 × 0.05 = 1.45 m, just short of 1.5 m, so the preview keeps its
        // entrance node but gets no edge.
        val (longer, _) = survey(30)
        val preview = runBlocking { OnDeviceMapReconstructor().reconstruct(longer.createPreviewArchive(folder.newFolder())!!.file) }
        assertEquals(1, preview.geometry.nodes.size)
        assertTrue(preview.geometry.edges.isEmpty())
    }

    @Test
    fun depthOfEightMetresAndMoreCountsAsRange() {
        // ARCore's 16-bit depth uses every bit: 8192 mm is a measurement, not an empty sample.
        val (_, status) = survey(12, step = 0.0, far = 8.192)
        // With step 0 the camera stands still, and the centre rays meet the wall at 8.192 m,
        // stored as 8192 mm. Frames 0, 5 and 10 of 12 count as depth frames, and no empty streak
        // starts.
        assertEquals(3, status().depthFrames)
        assertEquals(0, status().depthEmptyStreak)
    }
}
