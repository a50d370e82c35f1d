package com.torvarix.app.ui

/** Routes AR session errors to the mapping ViewModel. */
internal class ArErrorHandler(
  private val viewModel: MappingViewModel,
) : (String) -> Unit {
  /**
   * Forwards every message unchanged, with no filtering or thread switching.
   */
  override fun invoke(message: String) {
    viewModel.onArError(message)
  }
}
