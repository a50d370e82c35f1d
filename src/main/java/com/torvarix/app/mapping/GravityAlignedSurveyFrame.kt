/*
 * Re-expresses ARCore poses relative to the first translation seen since the last reset, keeping
 * rotation unchanged; for example, a first pose at (2, 1, 3) maps to (0, 0, 0), and a later one at
 * (2.5, 1, 3) maps to (0.5, 0, 0).
 */
package com.torvarix.app.mapping

import com.google.ar.core.Pose

class GravityAlignedSurveyFrame {
    private var origin: FloatArray? = null

    fun reset() {
        origin = null
    }

    fun localize(absolutePose: Pose): Pose {
        val translation = absolutePose.translation
        val origin = origin ?: translation.copyOf().also { origin = it }
        return Pose(
            floatArrayOf(
                translation[0] - origin[0],
                translation[1] - origin[1],
                translation[2] - origin[2],
            ),
            absolutePose.rotationQuaternion,
        )
    }
}
