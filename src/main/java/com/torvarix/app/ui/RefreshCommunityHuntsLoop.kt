package com.torvarix.app.ui

import kotlinx.coroutines.delay

// Refreshes community hunts every 30 seconds until the calling coroutine is cancelled.
internal suspend fun refreshCommunityHuntsLoop(vm: ShopperViewModel) {
  while (true) {
    // The first refresh runs at once; delay below is where cancellation takes effect.
    vm.refreshCommunityHunts()
    delay(30_000)
  }
}
