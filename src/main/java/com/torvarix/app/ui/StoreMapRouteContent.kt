/*
 * Shows the store map screen driven by the shared shopper view model.
 */
package com.torvarix.app.ui

import androidx.compose.runtime.Composable

@Composable
internal fun StoreMapRouteContent(shopperVM: ShopperViewModel) {
    return StoreMapScreen(
        vm = shopperVM
    )
}
