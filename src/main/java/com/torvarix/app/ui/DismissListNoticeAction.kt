/*
 * Forwards each invocation to the view model's dismissListNotice, as a no-argument callback.
 */
package com.torvarix.app.ui

internal class DismissListNoticeAction(
    private val viewModel: ShopperViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissListNotice()
    }
}
