/*
 * Wraps MappingViewModel.loadStores as a reusable no-argument callback object.
 */
package com.torvarix.app.ui

internal class LoadStoresFunction(private val viewModel: MappingViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadStores()
    }
}
