/*
 * Outcomes of starting an AR survey: running, install requested, or failed with a message.
 */
package com.torvarix.app.mapping

sealed interface ArSurveyStartResult {
    data object Started : ArSurveyStartResult
    data object InstallRequested : ArSurveyStartResult
    data class Failed(val message: String) : ArSurveyStartResult
}
