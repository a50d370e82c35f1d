/*
 * Suspending extension that passes token and listId to api.list and returns its record unchanged.
 */
package com.torvarix.app.ui

import com.torvarix.app.data.ShoppingListRecord

suspend fun ShopperViewModel.fetchList(token: String, listId: Long): ShoppingListRecord {
    return api.list(
        token = token,
        listId = listId)
}
