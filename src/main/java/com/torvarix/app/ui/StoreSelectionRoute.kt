/*
 * Drives the store picker. It loads stores on entry, passes the mapping view model's list, loading
 * flag and error to StoreSelectionScreen, and turns a pick into a shopper selection followed by
 * navigation home. Retry and search go through small function-typed classes that call loadStores
 * and searchStores.
 */
package com.torvarix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torvarix.app.data.StoreSummary

internal class StoreSelectionRoute(
    private val mappingVM: MappingViewModel,
    private val shopperVM: ShopperViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(it: NavBackStackEntry) {
        // The screen's search field starts empty, so the list starts as every store, not the last search's.
        LaunchedEffect(mappingVM) { mappingVM.loadStores() }
        val stores = mappingVM.stores
        val storesLoading = mappingVM.storesLoading
        val storesError = mappingVM.storesError
        val onReload = remember(mappingVM) { MappingReloadRef(mappingVM) }
        val onFilter = remember(mappingVM) { MappingFilterRef(mappingVM) }
        // This is null when no store is chosen yet.
        val selectedStoreId = shopperVM.selectedStore?.id
        val onStoreSelected = remember(shopperVM, nav) {
            { store: StoreSummary ->
                if (shopperVM.selectedStore?.id != store.id) {
                    shopperVM.selectStore(store)
                }
                nav.navigate("home") {
                    // Removing "store" inclusively means Back from home does not return to the
                    // picker.
                    popUpTo("store") { inclusive = true }
                    // This keeps a second home entry from being stacked when home is already on
                    // top.
                    launchSingleTop = true
                }
            }
        }
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        StoreSelectionScreen(
            stores = stores,
            isLoading = storesLoading,
            errorMessage = storesError,
            onRetry = onReload,
            onSearch = onFilter,
            onSelectStore = onStoreSelected,
            onBack = onBack,
            selectedStoreId = selectedStoreId,
        )
    }
}

private class MappingReloadRef(
    private val mappingVM: MappingViewModel,
) : () -> Unit {
    override fun invoke() {
        mappingVM.loadStores()
    }
}

private class MappingFilterRef(
    private val mappingVM: MappingViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) {
        mappingVM.searchStores(query)
    }
}
