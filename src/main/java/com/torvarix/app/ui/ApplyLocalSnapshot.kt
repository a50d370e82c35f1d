package com.torvarix.app.ui

import com.torvarix.app.data.local.LocalShopperSnapshot

private fun ShopperViewModel.applyLocalSnapshot(
    snapshot: LocalShopperSnapshot?,
) {
    if (snapshot == null) return
    // Ignore a snapshot whose active list belongs to a Store other than the selected one.
    val selectedStoreId = selectedStore?.id
    if (snapshot.activeList != null && selectedStoreId != null &&
        snapshot.activeList.storeId != selectedStoreId
    ) {
        return
    }
    activeList = snapshot.activeList
    // A Route is kept only if it belongs to the snapshot's active list. With no active list, any
    // Route is kept.
    route = snapshot.route?.takeIf {
        snapshot.activeList == null || it.shoppingListId == snapshot.activeList.id
    }
    if (route?.status == "completed") {
        routeAdvertisements = emptyList()
    }
    progressSyncPendingCount = snapshot.pendingSyncCount
    repeatTripPending = snapshot.repeatTripPending
    progressSyncError = snapshot.syncIssues.firstOrNull()?.message
    // This is false when there are no issues, because null is not false.
    progressSyncErrorDismissible = snapshot.syncIssues.firstOrNull()?.authenticationRequired == false
}
