/*
 * Refreshes match results for the list's id by calling refreshMatchesAfterAdd.
 */
package com.torvarix.app.ui

import com.torvarix.app.data.ShoppingListRecord

internal suspend fun ShopperViewModel.refreshMatchesForEntry(
    token: String,
    list: ShoppingListRecord
) {
    refreshMatchesAfterAdd(token, list.id)
}
