package com.torvarix.app.ui

import com.torvarix.app.mapping.ArSurveyStatus

/** Routes AR session status updates to the mapping ViewModel. */
internal class ArStatusHandler(
  private val viewModel: MappingViewModel,
) : (ArSurveyStatus) -> Unit {
  /**
   * Forwards every status unchanged, with no filtering or thread switching.
   */
  override fun invoke(status: ArSurveyStatus) {
    viewModel.onArStatus(status)
  }
}
