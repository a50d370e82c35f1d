package com.torvarix.app.ui

import com.torvarix.app.data.ApiException
import com.torvarix.app.data.HuntRecord
import com.torvarix.app.data.ShoppingListRecord

suspend fun ShopperViewModel.runHuntRequest(list: ShoppingListRecord, value: String, token: String, onReady: (HuntRecord) -> Unit) {
        try {
            // Reuses a duplicate active entry when one is found; a new entry is added only when
            // that lookup returns null.
            val entry = findActiveDuplicate(list, value) ?: addListEntry(token, list.id, value)
            val hunt = try {
                api.createHunt(token, list.id, entry.id)
            } catch (error: ApiException) {
                // An already open hunt for this entry is reused instead of failing.
                if (error.code != "hunt_already_open") throw error
                openHuntForEntry(token, entry.id) ?: throw error
            }
            listError = null
            selectedStore?.let { store -> refreshHunts(store) }
            onReady(hunt)
        } catch (error: ApiException) {
            // Reached when the hunt was reported already open but none could be fetched to reuse.
            if (error.code == "hunt_already_open") {
                listError = "A hunt is already open for $value."
            } else {
                handleListError(error, "Couldn't start the hunt.")
            }
        } catch (error: Exception) {
            handleListError(error, "Couldn't start the hunt.")
        } finally {
            // Cleared on success and on every failure alike.
            huntRequestQuery = null
        }
    }
