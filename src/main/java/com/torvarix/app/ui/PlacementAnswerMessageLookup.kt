/*
 * Turns placementAnswerMessageFor on the view model into a function from item id to a nullable
 * message.
 */
package com.torvarix.app.ui

private class PlacementAnswerMessageLookup(
    private val viewModel: ShopperViewModel,
) : (Long) -> String? {
    override fun invoke(itemId: Long): String? = viewModel.placementAnswerMessageFor(itemId)
}
