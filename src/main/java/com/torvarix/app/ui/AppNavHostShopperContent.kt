/*
 * Picks the shopper's landing content. A non-null shared-list token shows the shared-list screen,
 * wired to the auth and shopper view models. Otherwise it shows the store picker, fed by the
 * mapping view model's stores, loading flag and error. Each callback is remembered against the
 * objects it captures, so it is rebuilt only when they change.
 */
package com.torvarix.app.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.torvarix.app.auth.AuthViewModel
import com.torvarix.app.data.StoreSummary

@Composable
internal fun AppNavHostShopperContent(
    sharedToken: String?,
    shopperVM: ShopperViewModel,
    authVM: AuthViewModel,
    context: Context,
    onSharedListConsumed: () -> Unit,
    mappingVM: MappingViewModel
) {
    // Copying the list and going back both report through onSharedListConsumed, so the caller sees
    // either one as the token being used up.
    if (sharedToken != null) {
        SharedListScreen(
            vm = shopperVM,
            token = sharedToken,
            signedIn = authVM.user != null,
            onRequireSignIn = remember(authVM, context) { { authVM.signIn(context) } },
            onCopied = onSharedListConsumed,
            onStoreResolved = remember(shopperVM) { { storeId: Long ->
                shopperVM.selectStoreForSharedList(storeId)
            } },
            onBack = onSharedListConsumed
        )
    } else {
        StoreSelectionScreen(
            stores = mappingVM.stores,
            isLoading = mappingVM.storesLoading,
            errorMessage = mappingVM.storesError,
            onRetry = remember(mappingVM) { { mappingVM.loadStores() } },
            onSearch = remember(mappingVM) { { query: String ->
                mappingVM.searchStores(query)
            } },
            onSelectStore = remember(shopperVM) { { store: StoreSummary ->
                shopperVM.selectStore(store)
            } }
        )
    }
}
