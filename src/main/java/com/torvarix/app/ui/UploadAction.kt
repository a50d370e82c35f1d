/*
 * Adapts MappingViewModel.upload into a plain () -> Unit callback.
 */
package com.torvarix.app.ui

internal class UploadAction(private val viewModel: MappingViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.upload()
    }
}
