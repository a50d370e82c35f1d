/*
 * Adapts MappingViewModel.resumeEditing into a plain () -> Unit callback.
 */
package com.torvarix.app.ui

internal class ResumeEditingAction(private val viewModel: MappingViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.resumeEditing()
    }
}
