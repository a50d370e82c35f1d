/*
 * Wraps MappingViewModel.searchStores as a callback that passes each query through unchanged.
 */
package com.torvarix.app.ui

internal class SearchStoresFunction(private val viewModel: MappingViewModel) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.searchStores(query)
    }
}
