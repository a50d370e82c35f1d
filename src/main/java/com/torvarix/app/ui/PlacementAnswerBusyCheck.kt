/*
 * Turns placementAnswerBusyFor on the view model into a function from item id to Boolean.
 */
package com.torvarix.app.ui

private class PlacementAnswerBusyCheck(
    private val viewModel: ShopperViewModel,
) : (Long) -> Boolean {
    override fun invoke(itemId: Long): Boolean = viewModel.placementAnswerBusyFor(itemId)
}
