/*
 * Forwards each invocation to the view model's dismissProgressSyncError, as a no-argument
 * callback.
 */
package com.torvarix.app.ui

internal class DismissProgressSyncErrorAction(
    private val viewModel: ShopperViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissProgressSyncError()
    }
}
