/*
 * Suspends while handing the hunt id to the view model to open.
 */
package com.torvarix.app.ui

internal suspend fun openHuntFromDetail(vm: ShopperViewModel, id: Long) {
    vm.openHunt(id)
}
