/*
 * Bundles the nullable active list and route with sync state defaulting to zero pending, no repeat
 * trip and no issues.
 */
package com.torvarix.app.data.local

import com.torvarix.app.data.ShoppingListRecord
import com.torvarix.app.data.ShoppingRouteRecord

data class LocalShopperSnapshot(
    val activeList: ShoppingListRecord?,
    val route: ShoppingRouteRecord?,
    val pendingSyncCount: Int = 0,
    val repeatTripPending: Boolean = false,
    val syncIssues: List<LocalSyncIssue> = emptyList(),
)
