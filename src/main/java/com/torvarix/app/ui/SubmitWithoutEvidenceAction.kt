/*
 * Adapts MappingViewModel.submitWithoutEvidence into a plain () -> Unit callback.
 */
package com.torvarix.app.ui

internal class SubmitWithoutEvidenceAction(private val viewModel: MappingViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.submitWithoutEvidence()
    }
}
