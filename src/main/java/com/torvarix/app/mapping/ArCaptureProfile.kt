/*
 * Ranks candidate shared-camera video setups for high-quality AR capture. Each camera is matched
 * only with outputs reported for its own cameraId. Sizes must be landscape, near 16:9 and between
 * 1920x1080 and 3840x2160. Each size is tried at 60 and 30 fps, and a rate is kept only where the
 * camera's range and the output's maximum both allow it. Survivors get a pixel-scaled bitrate,
 * duplicates are dropped, and the rest are sorted best-first by tier, pixel count, frame rate and
 * camera image size.
 */
package com.torvarix.app.mapping

import kotlin.math.abs
import kotlin.math.roundToInt

/** How an AR survey records its camera: ARCore's own MP4 dataset, or a shared-camera H.264 video. */
enum class ArCaptureProfile(val manifestValue: String) {
    LEGACY_ARCORE_DATASET("legacy_arcore_dataset"),
    HIGH_QUALITY_SHARED_CAMERA("high_quality_shared_camera"),
}

fun planHighQualityCapture(
    cameras: List<ArCameraCaptureCapability>,
    outputs: List<VideoOutputCapability>,
): List<HighQualityCapturePlan> {
    val plans = cameras.flatMap { camera ->
        outputs.asSequence()
            .filter { it.cameraId == camera.cameraId }
            .filter { it.width >= 1920 && it.height >= 1080 }
            .filter { it.width <= 3840 && it.height <= 2160 }
            .filter { isLandscapeVideo(it.width, it.height) }
            .flatMap { output ->
                listOf(60, 30).asSequence()
                    .filter { it <= camera.maximumFps && camera.minimumFps <= it && output.maximumFps >= it }
                    .map { fps ->
                        HighQualityCapturePlan(
                            cameraKey = camera.key,
                            cameraId = camera.cameraId,
                            width = output.width,
                            height = output.height,
                            framesPerSecond = fps,
                            bitrate = recommendedBitrate(output.width, output.height, fps),
                        )
                    }
            }
    }
    // Duplicates are keyed by cameraKey, size and fps, and the first occurrence is kept, so a
    // camera listed earlier wins; cameraId is not part of the key.
    return plans.distinctBy {
        listOf(it.cameraKey, it.width, it.height, it.framesPerSecond)
    }.sortedWith(
        compareBy<HighQualityCapturePlan> { captureTier(it) }
            .thenByDescending { it.width.toLong() * it.height }
            .thenByDescending { it.framesPerSecond }
            .thenByDescending { cameraPixels(cameras, it.cameraKey) },
    )
}

/** Lower tiers sort first: 4K before 1440p-class before smaller, 60 fps before 30 fps within each. */
private fun captureTier(plan: HighQualityCapturePlan): Int {
    val pixels = plan.width.toLong() * plan.height
    // 8,294,400 is 3840x2160 in pixels and 3,686,400 is 2560x1440.
    val isUhd = pixels >= 8_294_400L
    val isQhd = pixels >= 3_686_400L
    return when {
        isUhd && plan.framesPerSecond >= 60 -> 0
        isUhd -> 1
        isQhd && plan.framesPerSecond >= 60 -> 2
        isQhd -> 3
        plan.framesPerSecond >= 60 -> 4
        else -> 5
    }
}

/**
 * A key missing from cameras yields 0, which ranks that plan last among otherwise equal ones.
 */
private fun cameraPixels(cameras: List<ArCameraCaptureCapability>, key: String): Long =
    cameras.firstOrNull { it.key == key }?.let { it.imageWidth.toLong() * it.imageHeight } ?: 0L

/**
 * The ratio may differ from 1.778 by at most 0.08: 1920x1080 passes, 1920x1088 (1.765) passes, and
 * 1440x1080 (1.333) fails.
 */
private fun isLandscapeVideo(width: Int, height: Int): Boolean =
    width > height && abs(width.toDouble() / height - 16.0 / 9.0) <= 0.08

/** Scales a 4K reference bitrate by pixel count, never going below the per-frame-rate minimum. */
private fun recommendedBitrate(width: Int, height: Int, fps: Int): Int {
    val reference = if (fps >= 60) 120_000_000.0 else 80_000_000.0
    val minimum = if (fps >= 60) 50_000_000 else 35_000_000
    // For example, 1920x1080 at 60 fps is a quarter of 4K, giving 30 Mbps, which is raised to the
    // 50 Mbps minimum; 2560x1440 at 60 fps gives about 53.3 Mbps.
    return (reference * (width.toDouble() * height / 8_294_400.0)).roundToInt().coerceAtLeast(minimum)
}
