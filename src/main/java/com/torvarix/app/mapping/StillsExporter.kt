/*
 * Turns one recorded survey into a zip of face-pixelated stills. export reads the pose log and
 * keeps tracked poses sorted by time. It passes them to StillsPlanner, then has
 * decodePlannedFrames walk the video once and hand each frame that reaches the next planned
 * timestamp to a callback. That callback converts the frame to a bitmap, pixelates faces, writes a
 * still and appends one index line. Video time is mapped to pose time through video_index.jsonl
 * when that file has entries; otherwise it counts from the first tracked pose. Everything is
 * assembled in a work directory that is zipped with a scoped manifest, and the directory is
 * deleted after zipping.
 */
package com.torvarix.app.mapping

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Build
import androidx.heifwriter.HeifWriter
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Copies every top-level key of the source manifest and replaces "derived" with the source's
 * derived fields plus the scope fields, which overwrite any same-named entries. A non-object
 * "derived" counts as empty, and a source that is not a JSON object makes jsonObject throw. With
 * maximumStills = 200 the budget is {"mode":"maximum","maximum":200}; with null it is
 * {"mode":"unlimited"}.
 */
fun scopedStillsManifest(
    sourceManifest: String,
    plan: StillsPlanResult,
    selectedStillCount: Int = plan.selectedStillCount,
): String {
    // Throws IllegalArgumentException for a negative count or one above the source count.
    require(selectedStillCount in 0..plan.sourceStillCount)
    val source = Json.parseToJsonElement(sourceManifest).jsonObject
    val sourceDerived = source["derived"] as? JsonObject ?: JsonObject(emptyMap())
    val maximumStills = plan.maximumStills
    val derived = buildJsonObject {
        sourceDerived.forEach { (key, value) -> put(key, value) }
        put("dataset_scope", plan.datasetScope)
        put("partial", plan.isPartial(selectedStillCount))
        put("source_still_count", plan.sourceStillCount)
        put("selected_still_count", selectedStillCount)
        put("still_count", selectedStillCount)
        put("still_resource_budget", buildJsonObject {
            put("mode", if (maximumStills == null) "unlimited" else "maximum")
            if (maximumStills != null) put("maximum", maximumStills)
        })
    }
    return buildJsonObject {
        source.forEach { (key, value) -> put(key, value) }
        put("derived", derived)
    }.toString()
}

/**
 * Builds the stills zip for one survey on-device: decodes the recorded
 * session.mp4, keeps only the frames StillsPlanner selected, pixelates any
 * detected faces, and writes them as HEIC (JPEG fallback) together with
 * stills_index.jsonl and a scoped manifest.json.
 */
class StillsExporter(
    private val planner: StillsPlanner = StillsPlanner(),
) {

    /**
     * Blocks until all frames are decoded and face detection has finished, so it must run off the
     * main thread. Each require throws IllegalArgumentException for a missing pose log or
     * recording, fewer than 30 tracked poses, an empty plan, or zero decoded frames.
     */
    fun export(
        surveyDirectory: File,
        outputDirectory: File,
        surveyId: String,
        onProgress: (Float) -> Unit = {},
    ): File {
        val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
        val posesFile = File(surveyDirectory, "poses.jsonl")
        val videoFile = File(surveyDirectory, "session.mp4")
        require(posesFile.isFile) { "Survey has no pose log." }
        require(videoFile.isFile && videoFile.length() > 0) { "Survey has no recording." }

        // Lines with an empty tracking state are kept as tracked. Sorting makes the first line the
        // earliest pose, which becomes poseBaseNs.
        val poseLines = posesFile.readLines()
            .filter { it.isNotBlank() }
            .map { json.decodeFromString<StillsPoseLine>(it) }
            .filter { it.trackingState.isEmpty() || it.trackingState == "TRACKING" }
            .sortedBy { it.timestampNs }
        require(poseLines.size >= 30) { "Survey has too few tracked poses." }

        val plan = planner.planWithMetadata(
            poseLines.map {
                PlannerPose(
                    it.timestampNs,
                    it.x, it.y, it.z,
                    it.qx, it.qy, it.qz, it.qw,
                )
            },
        )
        val selected = plan.entries
        require(selected.isNotEmpty()) { "No stills could be planned from this walk." }

        // A missing, empty or blank-only index yields null, and decoding then falls back to
        // offsets from poseBaseNs.
        val videoIndex = File(surveyDirectory, "video_index.jsonl")
            .takeIf { it.isFile && it.length() > 0 }
            ?.readLines()
            ?.filter { it.isNotBlank() }
            ?.map { json.decodeFromString<StillsVideoFrameLine>(it) }
            ?.map { VideoTimelinePoint(it.timestampNs, it.videoSeconds) }
            ?.takeIf { it.isNotEmpty() }
            ?.let(::IndexedVideoTimeline)
        val poseBaseNs = poseLines.first().timestampNs

        // Leftovers from an earlier export of the same survey are removed so that they cannot end
        // up in the zip.
        val workDir = File(outputDirectory, "stills_work_$surveyId")
        workDir.deleteRecursively()
        val stillsDir = File(workDir, "stills").apply { mkdirs() }

        val indexBuffer = StringBuilder()
        val detector = FaceDetection.getClient(
            FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                .build(),
        )
        // The detector is closed even when decoding throws; the decoded count, not the planned
        // count, goes into the manifest.
        val decoded = try {
            // Decoding progress is scaled to 0..0.9, and onProgress(1f) at the end covers indexing
            // and zipping.
            val count = decodePlannedFrames(
                videoFile = videoFile,
                poseBaseNs = poseBaseNs,
                timeline = videoIndex,
                plan = selected,
                onProgress = { onProgress(it * 0.9f) },
            ) { entry, image, videoSeconds, rotation ->
                val bitmap = imageToMutableBitmap(image)
                // The face count is recorded in the index line, so consumers can see which stills
                // were pixelated.
                val faces = blurFaces(detector, bitmap, rotation)
                // The still is named after the planned timestamp, and its path in the index uses
                // whichever extension writeStill actually produced.
                val extension = writeStill(bitmap, stillsDir, entry.timestampNs)
                val line = StillsIndexLine(
                    "stills/${entry.timestampNs}.$extension",
                    entry.timestampNs,
                    videoSeconds,
                    entry.mapX, entry.mapY,
                    entry.rawMapX, entry.rawMapY,
                    entry.mapAlignmentDeg,
                    entry.headingDeg,
                    rotation,
                    entry.blurScore,
                    faces,
                )
                // One JSON object per line, in decode order, which follows the plan order.
                indexBuffer.append(json.encodeToString(line)).append('\n')
                // Each bitmap is freed before the next frame is decoded, so at most one full-size
                // bitmap is live at a time.
                bitmap.recycle()
            }
            require(count > 0) { "No frames could be decoded from the recording." }
            count
        } finally {
            detector.close()
        }

        File(workDir, "stills_index.jsonl").writeText(indexBuffer.toString())

        val manifestFile = File(surveyDirectory, "manifest.json")
        // Without a source manifest, "{}" is used, so the scoped manifest holds only the derived
        // block.
        val originalManifest = if (manifestFile.isFile) manifestFile.readText() else "{}"
        File(workDir, "manifest.json").writeText(
            scopedStillsManifest(originalManifest, plan, decoded),
        )

        // FileOutputStream truncates any earlier zip for this survey at the same path.
        val zipFile = File(outputDirectory, "survey_exports")
            .apply { mkdirs() }
            .let { File(it, "treasure-hunt-survey-$surveyId-stills.zip") }
        ZipOutputStream(FileOutputStream(zipFile)).use { zip ->
            zip.setLevel(Deflater.BEST_SPEED) // HEIC/JPEG do not recompress
            // Sorting by relative path gives a fixed entry order that does not depend on the file
            // system's walk order.
            workDir.walkTopDown()
                .filter { it.isFile }
                .sortedBy { it.relativeTo(workDir).invariantSeparatorsPath }
                .forEach { file ->
                    zip.putNextEntry(ZipEntry(file.relativeTo(workDir).invariantSeparatorsPath))
                    file.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
        }
        // Reached only after the zip stream closes without error.
        workDir.deleteRecursively()
        onProgress(1f)
        return zipFile
    }

    /**
     * Decodes the recording's widest video track in order and renders only
     * the frames that reach the next planned timestamp. The callback receives
     * the plan entry, the rendered image, the frame's offset in seconds from
     * the first decoded frame, and the track's rotation degrees.
     * onFrame must extract everything it needs immediately: the Image is
     * closed when it returns.
     */
    private fun decodePlannedFrames(
        videoFile: File,
        poseBaseNs: Long,
        timeline: IndexedVideoTimeline?,
        plan: List<StillsPlanEntry>,
        onProgress: (Float) -> Unit,
        onFrame: (entry: StillsPlanEntry, image: Image, videoSeconds: Double, rotationDegrees: Int) -> Unit,
    ): Int {
        // The extractor is released here because the try/finally that releases it later has not
        // been entered yet.
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(videoFile.path)
        } catch (e: Exception) {
            extractor.release()
            throw e
        }
        // The widest video track wins; on equal widths the first such track is kept.
        var videoTrack = -1
        var bestWidth = 0
        for (i in 0 until extractor.trackCount) {
            val format = extractor.getTrackFormat(i)
            val mime = format.getString(MediaFormat.KEY_MIME).orEmpty()
            if (!mime.startsWith("video/")) continue
            val width = format.getInteger(MediaFormat.KEY_WIDTH)
            if (width > bestWidth) { bestWidth = width; videoTrack = i }
        }
        if (videoTrack < 0) {
            extractor.release()
            throw IllegalArgumentException("Recording has no video track.")
        }
        extractor.selectTrack(videoTrack)
        val format = extractor.getTrackFormat(videoTrack)
        // Rotation is never applied to pixels; it only turns them upright for face detection and is
        // passed through to the index.
        val rotation = if (format.containsKey(MediaFormat.KEY_ROTATION)) {
            format.getInteger(MediaFormat.KEY_ROTATION)
        } else 0

        val width = format.getInteger(MediaFormat.KEY_WIDTH)
        val height = format.getInteger(MediaFormat.KEY_HEIGHT)
        // The decoder renders into this reader's surface, and maxImages = 2 bounds how many frames
        // can wait there.
        val reader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 2)
        val decoder = MediaCodec.createDecoderByType(
            format.getString(MediaFormat.KEY_MIME) ?: "",
        )
        try {
            decoder.configure(format, reader.surface, null, 0)
            decoder.start()

            val info = MediaCodec.BufferInfo()
            var nextPlan = 0
            var decoded = 0
            var inputDone = false
            var outputDone = false
            var firstPtsUs = Long.MIN_VALUE

            // Stops at end of stream or once every plan entry has been written or skipped, so
            // trailing video that no entry needs is never decoded.
            while (!outputDone && nextPlan < plan.size) {
                if (!inputDone) {
                    // Both dequeue calls wait at most 10 ms, so input and output keep alternating
                    // within one loop.
                    val inputIndex = decoder.dequeueInputBuffer(10_000)
                    if (inputIndex >= 0) {
                        val inputBuffer = checkNotNull(decoder.getInputBuffer(inputIndex))
                        val size = extractor.readSampleData(inputBuffer, 0)
                        // A negative size means the extractor has no more samples; end of stream
                        // is queued once and input stops.
                        if (size < 0) {
                            decoder.queueInputBuffer(
                                inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                            )
                            inputDone = true
                        } else {
                            decoder.queueInputBuffer(inputIndex, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val outputIndex = decoder.dequeueOutputBuffer(info, 10_000)
                if (outputIndex < 0) {
                    continue // negative = info-changed/timeout; acquire-based render path ignores formats
                }
                if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outputDone = true
                // The first output buffer fixes the zero point of videoSeconds and of the fallback
                // timestamp mapping.
                if (firstPtsUs == Long.MIN_VALUE) firstPtsUs = info.presentationTimeUs

                val videoSeconds = (info.presentationTimeUs - firstPtsUs) / 1_000_000.0
                // Without an index, a frame 2.5 s after the first maps to poseBaseNs + 2,500,000
                // µs * 1,000 = poseBaseNs + 2.5e9 ns.
                val estimatedNs = if (timeline == null) {
                    poseBaseNs + (info.presentationTimeUs - firstPtsUs) * 1_000
                } else {
                    timeline.timestampNs(videoSeconds)
                }

                // Skip plan entries that are already too far behind this frame.
                while (nextPlan < plan.size &&
                    plan[nextPlan].timestampNs < estimatedNs - MAX_FRAME_SLACK_NS
                ) {
                    nextPlan++
                }
                // With a 50 ms slack and an entry at T, a frame estimated at T + 60 ms skips it in
                // the loop above, and one at T + 30 ms renders it. A frame estimated before T is
                // released unrendered, and the entry waits for a later frame.
                val needed = nextPlan < plan.size && estimatedNs >= plan[nextPlan].timestampNs
                // Passing true renders the buffer to the reader surface; false drops it without
                // rendering.
                decoder.releaseOutputBuffer(outputIndex, needed)
                if (needed) {
                    val image = acquireRenderedImage(reader)
                    // If no image arrives within the poll window, the entry is not advanced, and
                    // the next frame can still serve it while within the slack.
                    if (image != null) {
                        image.use { onFrame(plan[nextPlan], it, videoSeconds, rotation) }
                        decoded++
                        nextPlan++
                        onProgress(nextPlan.toFloat() / plan.size)
                    }
                }
            }
            return decoded
        } finally {
            runCatching { decoder.stop() }
            decoder.release()
            reader.close()
            extractor.release()
        }
    }

    /**
     * The codec renders output buffers to the reader surface asynchronously
     * after releaseOutputBuffer; poll briefly for the rendered image.
     */
    private fun acquireRenderedImage(reader: ImageReader): Image? {
        // Polls every 2 ms for up to 500 ms. acquireLatestImage discards any older images still
        // queued, so only the newest is returned.
        val deadline = System.nanoTime() + 500_000_000L
        while (System.nanoTime() < deadline) {
            reader.acquireLatestImage()?.let { return it }
            Thread.sleep(2)
        }
        return null
    }

    /**
     * Closes the image even if the block throws, which is why onFrame may not keep the Image.
     */
    private inline fun Image.use(block: (Image) -> Unit) {
        try { block(this) } finally { close() }
    }

    /** YUV_420_888 -> mutable bitmap via NV21, YuvImage and JPEG. */
    private fun imageToMutableBitmap(image: Image): Bitmap {
        val nv21 = yuv420ToNv21(image)
        val yuvImage = YuvImage(nv21, ImageFormat.NV21, image.width, image.height, null)
        val jpeg = ByteArrayOutputStream()
        // The JPEG round trip at quality 95 adds one lossy encode before the still's own HEIC or
        // JPEG encode.
        yuvImage.compressToJpeg(Rect(0, 0, image.width, image.height), 95, jpeg)
        val bytes = jpeg.toByteArray()
        // A mutable bitmap is needed because blurFaces draws onto it through a Canvas;
        // checkNotNull throws if decoding fails.
        val options = BitmapFactory.Options().apply { inMutable = true }
        return checkNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options))
    }

    /**
     * NV21 is the full-resolution Y plane followed by interleaved V and U bytes at half
     * resolution. For 1920x1080 that is 2,073,600 Y bytes plus 1,036,800 VU bytes, or 3,110,400
     * bytes in total. Row and pixel strides are honoured, so padded rows and semi-planar chroma
     * layouts both copy correctly.
     */
    private fun yuv420ToNv21(image: Image): ByteArray {
        val width = image.width
        val height = image.height
        val nv21 = ByteArray(width * height * 3 / 2)
        val yPlane = image.planes[0]
        val yBuffer = yPlane.buffer
        var index = 0
        for (row in 0 until height) {
            val rowOffset = row * yPlane.rowStride
            for (col in 0 until width) {
                nv21[index++] = yBuffer[rowOffset + col * yPlane.pixelStride]
            }
        }
        val uPlane = image.planes[1]
        val vPlane = image.planes[2]
        val uBuffer = uPlane.buffer
        val vBuffer = vPlane.buffer
        for (row in 0 until height / 2) {
            for (col in 0 until width / 2) {
                val uOffset = row * uPlane.rowStride + col * uPlane.pixelStride
                val vOffset = row * vPlane.rowStride + col * vPlane.pixelStride
                nv21[index++] = vBuffer[vOffset]
                nv21[index++] = uBuffer[uOffset]
            }
        }
        return nv21
    }

    /**
     * Pixelate every detected face in place (FAST-mode ML Kit detection,
     * best-effort: a detector failure exports the still unblurred rather than
     * failing the batch). Returns the number of faces detected.
     */
    private fun blurFaces(detector: FaceDetector, bitmap: Bitmap, rotationDegrees: Int): Int {
        val faces = runCatching {
            // Tasks.await blocks until detection finishes, so this must not run on the main
            // thread. Faces are found in the frame turned upright by the track rotation.
            Tasks.await(detector.process(InputImage.fromBitmap(bitmap, rotationDegrees)))
        }.getOrElse { return 0 }
        if (faces.isEmpty()) return 0
        val canvas = Canvas(bitmap)
        for (face in faces) {
            // The box is in the upright frame; it is turned back to the stored one.
            val upright = face.boundingBox
            // Example for 90 degrees with a 1920x1080 stored bitmap: an upright box (100, 200,
            // 300, 400) maps back to (200, 1080 - 300, 400, 1080 - 100) = (200, 780, 400, 980).
            val box = when (rotationDegrees) {
                90 -> Rect(upright.top, bitmap.height - upright.right, upright.bottom, bitmap.height - upright.left)
                180 -> Rect(bitmap.width - upright.right, bitmap.height - upright.bottom, bitmap.width - upright.left, bitmap.height - upright.top)
                270 -> Rect(bitmap.width - upright.bottom, upright.left, bitmap.width - upright.top, upright.right)
                else -> upright
            }
            // The box is clipped to the bitmap, and faces thinner than 4 pixels after clipping are
            // left untouched.
            val left = max(0, box.left)
            val top = max(0, box.top)
            val right = min(bitmap.width, box.right)
            val bottom = min(bitmap.height, box.bottom)
            val w = right - left
            val h = bottom - top
            if (w < 4 || h < 4) continue
            val region = Bitmap.createBitmap(bitmap, left, top, w, h)
            // Shrinking each side by 16 and scaling back up turns the face into roughly 16-pixel
            // blocks; a 160-pixel-wide face becomes 10 blocks wide, and a side under 32 pixels
            // collapses to a single block.
            val small = Bitmap.createScaledBitmap(region, max(1, w / 16), max(1, h / 16), true)
            val pixelated = Bitmap.createScaledBitmap(small, w, h, true)
            canvas.drawBitmap(pixelated, left.toFloat(), top.toFloat(), null)
            region.recycle()
            small.recycle()
            pixelated.recycle()
        }
        return faces.size
    }

    /** Write the frame as HEIC when the platform supports it, else JPEG.
     *  Returns the file extension actually used. */
    private fun writeStill(bitmap: Bitmap, directory: File, timestampNs: Long): String {
        // HEIC is tried only on API 28 and above. Any exception or an empty file deletes the
        // partial output and falls through to JPEG, whose errors propagate to the caller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val heicFile = File(directory, "$timestampNs.heic")
            val written = runCatching {
                HeifWriter.Builder(
                    heicFile.path, bitmap.width, bitmap.height,
                    HeifWriter.INPUT_MODE_BITMAP,
                )
                    .setQuality(HEIC_QUALITY)
                    .setMaxImages(1)
                    .build().run {
                        try {
                            start()
                            addBitmap(bitmap)
                            // stop waits up to 10 s for the encoder to finish writing the single
                            // image.
                            stop(10_000)
                        } finally {
                            close()
                        }
                    }
            }.isSuccess
            if (written && heicFile.length() > 0) return "heic"
            heicFile.delete()
        }
        val jpgFile = File(directory, "$timestampNs.jpg")
        FileOutputStream(jpgFile).use { output ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, output)
        }
        return "jpg"
    }

    private companion object {
        /**
         * Both qualities are on the 0..100 scale used by Bitmap.compress and HeifWriter.
         */
        const val JPEG_QUALITY = 80
        const val HEIC_QUALITY = 80
        // How far a planned timestamp may lag the current frame before it is skipped.
        const val MAX_FRAME_SLACK_NS = 50_000_000L
    }
}
