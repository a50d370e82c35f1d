/*
 * Adapts MappingViewModel.finishMapping into a plain () -> Unit callback.
 */
package com.torvarix.app.ui

internal class FinishMappingAction(private val viewModel: MappingViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.finishMapping()
    }
}
