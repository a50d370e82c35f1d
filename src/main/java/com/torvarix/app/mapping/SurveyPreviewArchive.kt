/*
 * Pairs a survey preview file with its survey id and pose and depth-frame counts.
 */
package com.torvarix.app.mapping

import java.io.File

data class SurveyPreviewArchive(
    val file: File,
    val surveyId: String,
    val poseCount: Int,
    val depthFrameCount: Int,
) {
    /**
     * Returns true if the file was already absent or was deleted.
     */
    fun delete(): Boolean = !file.exists() || file.delete()
}
