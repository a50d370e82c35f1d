/*
 * Suspending ShopperViewModel extension that returns fetchActiveRoute's result for the list
 * unchanged, which may be null.
 */
package com.torvarix.app.ui

import com.torvarix.app.data.ShoppingRouteRecord

suspend fun ShopperViewModel.loadActiveRoute(token: String, listId: Long): ShoppingRouteRecord? {
    return fetchActiveRoute(token, listId)
}
