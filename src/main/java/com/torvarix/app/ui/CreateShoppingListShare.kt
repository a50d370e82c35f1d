package com.torvarix.app.ui

import com.torvarix.app.data.ShoppingListRecord
import com.torvarix.app.data.ShoppingListShareRecord
import kotlinx.coroutines.launch

fun ShopperViewModel.createShoppingListShare(token: String, list: ShoppingListRecord, onReady: (String) -> Unit) {
    setListShareBusy(true)
    scope.launch {
        try {
            val share: ShoppingListShareRecord = api.shareList(
                token = token,
                listId = list.id)
            onReady(share.url)
        } catch (exception: Exception) {
            handleListError(exception, "Couldn't create a share link.")
        } finally {
            // Cleared in finally so the share spinner stops on success and failure alike; onReady
            // runs only when shareList returns.
            setListShareBusy(false)
        }
    }
}
