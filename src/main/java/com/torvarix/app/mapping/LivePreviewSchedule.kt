/*
 * Throttles live preview requests by pose and depth-frame counts; a caller checks shouldRequest,
 * calls markRequested with the depth-frame count used, and calls reset to start over.
 */
package com.torvarix.app.mapping

internal class LivePreviewSchedule(
    private val minimumPoses: Int = 30,
    private val minimumDepthFrames: Int = 6,
    private val refreshEveryDepthFrames: Int = 60,
) {
    private var lastRequestedDepthFrames = 0

    fun shouldRequest(poseCount: Int, depthFrameCount: Int, alreadyRunning: Boolean): Boolean {
        if (alreadyRunning || poseCount < minimumPoses || depthFrameCount < minimumDepthFrames) {
            return false
        }
        // Zero means nothing requested yet; with defaults, after markRequested(6) the next request
        // needs 66 depth frames.
        return lastRequestedDepthFrames == 0 ||
            depthFrameCount - lastRequestedDepthFrames >= refreshEveryDepthFrames
    }

    fun markRequested(depthFrameCount: Int) {
        lastRequestedDepthFrames = depthFrameCount
    }

    fun reset() {
        lastRequestedDepthFrames = 0
    }
}
