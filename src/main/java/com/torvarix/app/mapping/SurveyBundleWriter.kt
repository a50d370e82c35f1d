/*
 * Writes one survey as a directory of append-only JSONL logs, raw depth frames and a manifest, and
 * packages it as full, evidence or live preview zips. The constructor creates the directory and an
 * initial manifest. The record methods append lines and bump counters, and some of them rewrite
 * manifest.json. All record methods synchronize on the instance and return early once finish has
 * closed the writers and stamped finishedAt. The exports call finish first, whereas
 * createPreviewArchive snapshots log lengths under the lock and copies outside it, thinning depth
 * frames with selectPreviewDepthRecords.
 */
package com.torvarix.app.mapping

import android.media.Image
import com.torvarix.app.location.LocationFix
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json

/**
 * Each gap-separated run gets up to this many frames first, and maximumFrames must leave room for
 * at least one run.
 */
private const val MIN_FRAMES_PER_PREVIEW_RUN = 3

/**
 * Consecutive depth frames more than 2.5 s apart start a new run.
 */
private const val PREVIEW_RUN_GAP_NS = 2_500_000_000L

/**
 * Thins records to at most maximumFrames while keeping their input order. For example, 400 frames
 * in two runs of 200 with the default 360 first take offsets 0, 100 and 199 from each run (indices
 * 0, 100, 199, 200, 300, 399). The other 354 slots are then spread across the remaining 394
 * records.
 */
fun selectPreviewDepthRecords(
    records: List<DepthIndexRecord>,
    maximumFrames: Int = 360,
): List<DepthIndexRecord> {
    require(maximumFrames >= MIN_FRAMES_PER_PREVIEW_RUN)
    if (records.size <= maximumFrames) return records.toList()

    val runs = buildList {
        var start = 0
        for (index in 1 until records.size) {
            // Only a forward jump larger than the gap splits; equal or decreasing timestamps stay
            // in the current run.
            if (records[index].timestampNs - records[index - 1].timestampNs > PREVIEW_RUN_GAP_NS) {
                add(start until index)
                start = index
            }
        }
        // The last run is closed after the loop, so there is at least one run; records is
        // non-empty here because its size exceeds maximumFrames.
        add(start until records.size)
    }
    // An insertion-ordered set of record indices; it is sorted at the end so the output follows
    // input order.
    val selected = linkedSetOf<Int>()

    // Give every uninterrupted run a few frames before filling the rest evenly across all records.
    if (runs.size * MIN_FRAMES_PER_PREVIEW_RUN <= maximumFrames) {
        runs.forEach { range ->
            val targetCount = min(MIN_FRAMES_PER_PREVIEW_RUN, range.count())
            evenlySpacedIndices(range.count(), targetCount).forEach { offset ->
                selected += range.first + offset
            }
        }
    }
    // Whatever budget the per-run picks left is spread evenly over the indices not yet chosen;
    // when there are too many runs for the per-run step, this step fills the whole budget.
    val remainder = records.indices.filterNot(selected::contains)
    evenlySpacedIndices(
        size = remainder.size,
        count = min(maximumFrames - selected.size, remainder.size),
    ).forEach { selected += remainder[it] }
    return selected.sorted().map(records::get)
}

/**
 * Picks count positions from 0 to size - 1 and includes both ends when 2 ≤ count < size; size 10
 * with count 4 gives 0, 3, 6, 9.
 */
private fun evenlySpacedIndices(size: Int, count: Int): List<Int> {
    if (size <= 0 || count <= 0) return emptyList()
    if (count >= size) return List(size) { it }
    // Guards the division by count - 1 below.
    if (count == 1) return listOf(0)
    return List(count) { (it * (size - 1).toDouble() / (count - 1)).roundToInt() }.distinct()
}

/**
 * depthSupported is a var so updateDepthSupported can change it after construction; captureProfile
 * goes into both the manifest and videoInfo.
 */
class SurveyBundleWriter(
    filesDir: File,
    private val metadata: SurveyMetadata,
    val eventTrackId: UUID,
    private var depthSupported: Boolean,
    private val captureProfile: ArCaptureProfile = ArCaptureProfile.LEGACY_ARCORE_DATASET,
) {
    private companion object {
        /**
         * Pose and video index lines are flushed in batches, while event, anchor and depth index
         * lines are flushed on every write.
         */
        const val FLUSH_EVERY_POSES = 30
        const val FLUSH_EVERY_VIDEO_FRAMES = 60
        /**
         * createPreviewArchive returns null until both this depth frame count and
         * MIN_PREVIEW_POSES are reached.
         */
        const val MIN_PREVIEW_DEPTH_FRAMES = 6
        const val MIN_PREVIEW_POSES = 30

        fun utf8Writer(file: File): BufferedWriter = BufferedWriter(
            OutputStreamWriter(FileOutputStream(file), Charsets.UTF_8),
        )

        /**
         * Local time at second resolution; surveyId appends 8 random hex characters, giving a
         * 24-character id that fits SurveyArchive's SURVEY_ID pattern.
         */
        fun fileTimestamp(): String =
            SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())

        fun isoTimestamp(): String {
            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            // UTC makes the literal Z suffix accurate; the fixed width lets these strings sort in
            // time order.
            formatter.timeZone = TimeZone.getTimeZone("UTC")
            return formatter.format(Date())
        }
    }

    val surveyId: String = "${fileTimestamp()}-${UUID.randomUUID().toString().take(8)}"
    /**
     * Created eagerly, so an abandoned writer still leaves a directory whose manifest lacks
     * finishedAt and is listed as interrupted.
     */
    val directory: File = File(filesDir, "surveys/$surveyId").also { it.mkdirs() }
    val mp4File: File = File(directory, "session.mp4")

    private val createdAt = isoTimestamp()
    /**
     * explicitNulls = false leaves null fields such as finishedAt out of the JSON until they are
     * set.
     */
    private val json = Json {
        encodeDefaults = true
        explicitNulls = false
    }
    /**
     * These two logs are opened, and so exist, from construction; the video index, depth index and
     * anchor logs open on first use.
     */
    private val poseWriter = utf8Writer(File(directory, "poses.jsonl"))
    private val eventWriter = utf8Writer(File(directory, "events.jsonl"))
    /**
     * A set, so repeating an anchor id adds another line to anchors.jsonl but counts only once in
     * anchorCount.
     */
    private val anchorIds = mutableSetOf<String>()
    private var videoIndexWriter: BufferedWriter? = null
    private var depthIndexWriter: BufferedWriter? = null
    private var anchorWriter: BufferedWriter? = null
    /**
     * Holds every depth record in memory for preview selection.
     */
    private val depthRecords = mutableListOf<DepthIndexRecord>()

    private var poseCount = 0
    private var eventCount = 0
    private var depthFrameCount = 0
    private var videoFrameCount = 0
    private var cameraInfo: SurveyCameraInfo? = null
    private var videoInfo: SurveyVideoInfo? = null
    private var gpsOrigin: SurveyEventRecord? = null
    private var firstVideoSeconds: Double? = null
    private var lastVideoSeconds: Double? = null
    private var finished = false

    init {
        writeManifest()
    }

    @Synchronized
    fun recordCameraInfo(info: SurveyCameraInfo) {
        // Only the first camera info is kept; later calls change nothing.
        if (finished || cameraInfo != null) return
        cameraInfo = info
        writeManifest()
    }

    @Synchronized
    internal fun updateDepthSupported(supported: Boolean) {
        if (finished) return
        depthSupported = supported
        writeManifest()
    }

    @Synchronized
    internal fun recordVideoInfo(info: HighQualityRecordingInfo) {
        if (finished) return
        // frameCount here is a snapshot; writeManifest and finish recompute it from
        // videoFrameCount.
        videoInfo = SurveyVideoInfo(
            captureProfile = captureProfile.manifestValue,
            codec = info.codec,
            width = info.width,
            height = info.height,
            targetFps = info.framesPerSecond,
            targetBitrate = info.bitrate,
            stabilization = info.stabilization,
            frameCount = videoFrameCount,
        )
        writeManifest()
    }

    @Synchronized
    internal fun recordVideoFrame(record: SurveyVideoFrameRecord) {
        if (finished) return
        val writer = videoIndexWriter ?: utf8Writer(File(directory, "video_index.jsonl")).also {
            videoIndexWriter = it
        }
        writer.append(json.encodeToString(SurveyVideoFrameRecord.serializer(), record))
        writer.newLine()
        if (firstVideoSeconds == null) firstVideoSeconds = record.videoSeconds
        lastVideoSeconds = record.videoSeconds
        videoFrameCount += 1
        // Lines stay buffered until the next multiple of 60 or finish; createPreviewArchive does
        // not flush this writer.
        if (videoFrameCount % FLUSH_EVERY_VIDEO_FRAMES == 0) writer.flush()
    }

    @Synchronized
    fun recordPose(record: SurveyPoseRecord) {
        if (finished) return
        poseWriter.append(json.encodeToString(SurveyPoseRecord.serializer(), record))
        poseWriter.newLine()
        poseCount += 1
        // createPreviewArchive flushes this writer before measuring poses.jsonl, so its prefix
        // holds every pose recorded so far.
        if (poseCount % FLUSH_EVERY_POSES == 0) poseWriter.flush()
    }

    @Synchronized
    fun recordEvent(record: SurveyEventRecord) {
        if (finished) return
        eventWriter.append(json.encodeToString(SurveyEventRecord.serializer(), record))
        eventWriter.newLine()
        eventWriter.flush()
        eventCount += 1
    }

    @Synchronized
    fun recordAnchor(record: SurveyAnchorRecord) {
        if (finished) return
        val writer = anchorWriter ?: utf8Writer(File(directory, "anchors.jsonl")).also {
            anchorWriter = it
        }
        writer.append(json.encodeToString(SurveyAnchorRecord.serializer(), record))
        writer.newLine()
        writer.flush()
        anchorIds.add(record.anchorId)
    }

    @Synchronized
    fun recordGps(fix: LocationFix) {
        if (finished) return
        // The manifest keeps only the latest fix as gpsOrigin, but each call also appends a
        // gps_origin event.
        gpsOrigin = SurveyEventRecord(
            kind = "gps_origin",
            latitude = fix.lat,
            longitude = fix.lng,
            accuracyM = fix.accuracyM,
            isMock = fix.isMock,
        )
        // This nested call re-enters the monitor already held, which JVM locks allow.
        recordEvent(requireNotNull(gpsOrigin))
        writeManifest()
    }

    @Synchronized
    fun recordDepth(timestampNs: Long, image: Image) {
        if (finished) return
        // A frame without any plane is dropped without an index line.
        val plane = image.planes.firstOrNull() ?: return
        // Duplicate so writing does not consume the image buffer's own position.
        val imageBuffer = plane.buffer.duplicate()
        // The write lambda loops because a channel write may not drain the buffer in one call.
        writeDepthRecord(
            timestampNs = timestampNs,
            width = image.width,
            height = image.height,
            rowStrideBytes = plane.rowStride,
            pixelStrideBytes = plane.pixelStride,
            write = { file -> FileOutputStream(file).channel.use { channel -> while (imageBuffer.hasRemaining()) channel.write(imageBuffer) } },
        )
    }

    @Synchronized
    internal fun recordDepthBytes(
        timestampNs: Long,
        width: Int,
        height: Int,
        rowStrideBytes: Int,
        pixelStrideBytes: Int,
        bytes: ByteArray,
    ) {
        if (finished) return
        writeDepthRecord(
            timestampNs = timestampNs,
            width = width,
            height = height,
            rowStrideBytes = rowStrideBytes,
            pixelStrideBytes = pixelStrideBytes,
            write = { file -> file.writeBytes(bytes) },
        )
    }

    /**
     * Writes the frame to depth/<timestampNs>.depth16, then appends its index line. A repeated
     * timestamp overwrites the same file but adds another index line and count.
     */
    private fun writeDepthRecord(
        timestampNs: Long,
        width: Int,
        height: Int,
        rowStrideBytes: Int,
        pixelStrideBytes: Int,
        write: (File) -> Unit,
    ) {
        File(directory, "depth").mkdirs()
        val relativePath = "depth/$timestampNs.depth16"
        // If write throws, no index line is added and the counters stay unchanged.
        write(File(directory, relativePath))
        val record = DepthIndexRecord(
            timestampNs = timestampNs,
            file = relativePath,
            width = width,
            height = height,
            rowStride = rowStrideBytes,
            pixelStride = pixelStrideBytes,
        )
        val writer = depthIndexWriter ?: utf8Writer(File(directory, "depth_index.jsonl")).also {
            depthIndexWriter = it
        }
        writer.append(json.encodeToString(DepthIndexRecord.serializer(), record))
        writer.newLine()
        writer.flush()
        depthRecords.add(record)
        depthFrameCount += 1
    }

    @Synchronized
    fun finish(): File {
        // Each writer is flushed and closed once; later calls skip straight to returning the
        // directory without rewriting the manifest.
        if (!finished) {
            finished = true
            poseWriter.flush()
            eventWriter.flush()
            depthIndexWriter?.flush()
            anchorWriter?.flush()
            videoIndexWriter?.flush()
            poseWriter.close()
            eventWriter.close()
            depthIndexWriter?.close()
            anchorWriter?.close()
            videoIndexWriter?.close()
            // Fixes the final frame count and measured rate before the closing manifest write,
            // which adds finishedAt.
            videoInfo = videoInfo?.copy(
                frameCount = videoFrameCount,
                observedAverageFps = observedAverageFps(),
            )
            writeManifest(isoTimestamp())
        }
        return directory
    }

    /** Finishes the bundle and returns its directory. */
    fun stillsSourceDirectory(): File = finish()

    /** Deletes the MP4 and its video index; returns true when neither file remains. */
    fun deleteRecordingVideo(): Boolean {
        // A file that does not exist counts as deleted.
        val mp4Deleted = !mp4File.exists() || mp4File.delete()
        val indexDeleted = File(directory, "video_index.jsonl").let { !it.exists() || it.delete() }
        return mp4Deleted && indexDeleted
    }

    /** Exports the survey without its recording video, so MP4 issues do not block it. */
    fun exportEvidenceZip(cacheDir: File): File {
        finish()
        // Of the checks in validationIssues, only the empty-MP4 message contains MP4, so only that
        // one is waived.
        val issues = validationIssues().filterNot { it.contains("MP4") }
        check(issues.isEmpty()) {
            "Survey is incomplete: ${issues.joinToString("; ")}"
        }
        // Leaves out both top-level video files and adds -evidence to the name so the full
        // export's zip is not overwritten.
        return SurveyArchive.exportDirectory(
            directory,
            cacheDir,
            surveyId,
            setOf("session.mp4", "video_index.jsonl"),
            "-evidence",
        )
    }

    /**
     * Builds a zip of the survey so far while recording continues. Under the lock it flushes logs,
     * writes a snapshot manifest and selected depth index, and captures log lengths and depth
     * paths; the copying happens outside the lock. Returns null when finished, without camera
     * info, or below the pose and depth minimums.
     */
    fun createPreviewArchive(cacheDir: File): SurveyPreviewArchive? {
        lateinit var snapshotId: String
        lateinit var snapshot: File
        lateinit var logPrefixes: List<Pair<File, Long>>
        lateinit var depthFiles: List<File>
        val snapshotPoseCount: Int
        val snapshotDepthFrameCount: Int
        synchronized(this) {
            if (finished || cameraInfo == null || poseCount < MIN_PREVIEW_POSES || depthFrameCount < MIN_PREVIEW_DEPTH_FRAMES) return null
            poseWriter.flush()
            eventWriter.flush()
            depthIndexWriter?.flush()
            anchorWriter?.flush()
            writeManifest()
            val previewDepthFrames = selectPreviewDepthRecords(depthRecords)
            snapshotId = "$surveyId-preview-${UUID.randomUUID().toString().take(8)}"
            snapshot = File(cacheDir, "mobilemap_snapshots/$snapshotId")
            // mkdirs also returns false when the directory already exists, which the random suffix
            // in snapshotId makes unlikely.
            if (!snapshot.mkdirs()) error("Could not create the live map snapshot directory.")
            // JSONL logs only grow; copying up to the lengths captured here gives a consistent
            // snapshot while recording keeps appending.
            logPrefixes = listOf("poses.jsonl", "events.jsonl", "anchors.jsonl")
                .map { name -> File(directory, name) }
                .filter { it.isFile }
                .map { it to it.length() }
            // The snapshot manifest counts only the selected depth frames, while the returned
            // SurveyPreviewArchive reports the full count.
            writeManifest(destination = File(snapshot, "manifest.json"), snapshotDepthFrameCount = previewDepthFrames.size)
            val selectedIndex = File(snapshot, "depth_index.jsonl")
            utf8Writer(selectedIndex).use { writer ->
                previewDepthFrames.forEach { record ->
                    writer.append(json.encodeToString(DepthIndexRecord.serializer(), record))
                    writer.newLine()
                }
            }
            depthFiles = previewDepthFrames.map { record -> File(directory, record.file) }
            snapshotPoseCount = poseCount
            snapshotDepthFrameCount = depthFrameCount
        }
        var archive: File? = null
        try {
            // Copies each log only up to its captured length, so lines appended after the lock was
            // released are left out.
            logPrefixes.forEach { (source, length) ->
                copyFilePrefix(source, File(snapshot, source.name), length)
            }
            val depthDirectory = File(snapshot, "depth").also { it.mkdirs() }
            depthFiles.forEach { source ->
                val destination = File(depthDirectory, source.name)
                // A hard link avoids copying depth data; where linking fails, for example across
                // file systems, the file is copied instead.
                runCatching { Files.createLink(destination.toPath(), source.toPath()) }
                    .getOrElse { source.copyTo(destination) }
            }
            archive = SurveyArchive.exportDirectory(snapshot, cacheDir, snapshotId)
            return SurveyPreviewArchive(
                file = archive,
                surveyId = surveyId,
                poseCount = snapshotPoseCount,
                depthFrameCount = snapshotDepthFrameCount,
            )
        } catch (exception: Exception) {
            archive?.delete()
            throw exception
        } finally {
            // Deleting the snapshot removes only the links and copies, not the survey's own depth
            // files, and leaves just the zip in cacheDir.
            snapshot.deleteRecursively()
        }
    }

    /**
     * Copies exactly byteCount bytes from the start of source in buffer-sized chunks; hitting end
     * of file early fails the check rather than producing a short copy.
     */
    private fun copyFilePrefix(source: File, destination: File, byteCount: Long) {
        source.inputStream().use { input ->
            destination.outputStream().use { output ->
                var remaining = byteCount
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (remaining > 0) {
                    val requested = minOf(buffer.size.toLong(), remaining).toInt()
                    val read = input.read(buffer, 0, requested)
                    check(read >= 0) { "Survey log ${source.name} ended before its snapshot boundary." }
                    output.write(buffer, 0, read)
                    remaining -= read
                }
            }
        }
    }

    fun exportZip(cacheDir: File): File {
        finish()
        val issues = validationIssues()
        // A full export needs every validation issue cleared, including a non-empty MP4.
        check(issues.isEmpty()) { "Survey is incomplete: ${issues.joinToString("; ")}" }
        return SurveyArchive.exportDirectory(directory, cacheDir, surveyId)
    }

    @Synchronized
    fun validationIssues(): List<String> = buildList {
        if (!File(directory, "manifest.json").isFile) add("manifest.json is missing")
        if (!mp4File.isFile || mp4File.length() == 0L) add("survey MP4 is empty")
        if (poseCount == 0) add("no tracked poses were recorded")
        if (eventCount == 0) add("no operator events were recorded")
        if (cameraInfo == null) add("camera calibration is missing")
    }

    /**
     * Rebuilds the whole manifest from the current fields on every call. destination and
     * snapshotDepthFrameCount let createPreviewArchive write a copy into its snapshot instead.
     */
    @Synchronized
    private fun writeManifest(
        finishedAt: String? = null,
        destination: File = File(directory, "manifest.json"),
        snapshotDepthFrameCount: Int = depthFrameCount,
    ) {
        val manifest = SurveyManifest(
            surveyId = surveyId,
            storeId = metadata.storeId,
            storeName = metadata.storeName,
            floor = metadata.floor,
            cameraCaptureProfile = captureProfile.manifestValue,
            createdAt = createdAt,
            finishedAt = finishedAt,
            eventTrackUuid = eventTrackId.toString(),
            depthSupported = depthSupported,
            depthFrameCount = snapshotDepthFrameCount,
            poseCount = poseCount,
            eventCount = eventCount,
            anchorCount = anchorIds.size,
            camera = cameraInfo,
            video = videoInfo?.copy(
                frameCount = videoFrameCount,
                observedAverageFps = observedAverageFps(),
            ),
            gpsOrigin = gpsOrigin,
        )
        destination.writeText(json.encodeToString(SurveyManifest.serializer(), manifest), Charsets.UTF_8)
    }

    /**
     * Counts intervals, not frames, over the timestamp span: 61 frames from 0.0 to 2.0 s give 60 /
     * 2.0 = 30.0; a single frame or a zero span gives null.
     */
    private fun observedAverageFps(): Double? {
        val first = firstVideoSeconds ?: return null
        val last = lastVideoSeconds ?: return null
        val duration = last - first
        return if (videoFrameCount > 1 && duration > 0.0) (videoFrameCount - 1) / duration else null
    }
}
