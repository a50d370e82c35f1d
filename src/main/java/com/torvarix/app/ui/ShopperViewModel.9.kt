package com.torvarix.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvarix.app.auth.SessionManager
import com.torvarix.app.data.LoginRequiredException
import com.torvarix.app.data.ShoppingListRecord
import com.torvarix.app.data.StoreMapsApi
import com.torvarix.app.data.WorkflowApi
import kotlinx.coroutines.launch

class ShopperViewModel(application: Application) : AndroidViewModel(application) {
    internal val api = WorkflowApi()
    private val mapsApi = StoreMapsApi()
    internal val session = SessionManager(application)
    private var loadedSharedListToken: String? = null

    fun copySharedList(token: String, onCopied: () -> Unit) {
        val userToken = session.token
        if (userToken == null) {
            sharedListError = "Sign in to add this list to your account."
            return
        }
        // Checked after the sign-in test so a signed-out user still sees the prompt; repeated taps
        // while a copy is running are ignored.
        if (sharedListCopyBusy) return
        sharedListCopyBusy = true
        sharedListError = null
        viewModelScope.launch {
            try {
                var copied = api.copySharedList(userToken, token.trim())
                var copiedStore = stores.firstOrNull { it.id == copied.storeId }
                // Reload the store catalogue when the copied list's store isn't known yet.
                if (copiedStore == null) {
                    stores = mapsApi.listStores()
                    copiedStore = stores.firstOrNull { it.id == copied.storeId }
                }
                // error() throws IllegalStateException, which the catch below turns into the shown
                // message.
                val targetStore = copiedStore ?: error(
                    "The shared list's Store is no longer available.",
                )
                // The store switch runs first; shoppingLists is assigned after it so the copied
                // list is what remains.
                applyStoreSelection(targetStore, keepShoppingLists = false)
                shoppingLists = listOf(copied)
                publishActiveList(copied)
                listNotice = "Copied \"${copied.name}\" to your lists."
                sharedListPreview = null
                loadedSharedListToken = ""
                onCopied()
            } catch (error: Exception) {
                // Clearing the session makes later calls see a null token and ask for sign-in.
                if (error is LoginRequiredException) session.clear()
                sharedListError =
                    friendlyApiErrorMessage(error, "Couldn't copy this shared list.")
            } finally {
                // Runs on success and failure, so the copy can be retried.
                sharedListCopyBusy = false
            }
        }
    }

    fun renameShoppingList(list: ShoppingListRecord, name: String) {
        val token = session.token
        if (token == null) {
            requireSignIn()
            return
        }
        val nextName = name.trim()
        // A blank or unchanged name, or an edit already running, makes no server call.
        if (nextName.isEmpty() || nextName == list.name || listEditBusy) return
        listEditBusy = true
        viewModelScope.launch {
            try {
                val renamed = api.renameList(token, list.id, nextName)
                shoppingLists = shoppingLists.map { existing ->
                    if (existing.id == list.id) existing.copy(
                        name = renamed
                            .name,
                    ) else existing
                }
                val activeList = activeList
                // activeList is a separate record, so it is renamed and persisted on its own.
                if (activeList != null && activeList.id == list.id) {
                    val renamedActive = activeList.copy(name = renamed.name)
                    this@ShopperViewModel.activeList = renamedActive
                    persistList(renamedActive)
                }
                listError = null
            } catch (error: Exception) {
                handleListError(error, "Couldn't rename \"${list.name}\".")
            } finally {
                listEditBusy = false
            }
        }
    }

}
