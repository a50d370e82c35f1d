/*
 * Result of applying a mutation remotely; list, entry and route all default to null, so any subset
 * may be present.
 */
package com.torvarix.app.data.local

import com.torvarix.app.data.ShoppingListEntryRecord
import com.torvarix.app.data.ShoppingListRecord
import com.torvarix.app.data.ShoppingRouteRecord

data class ShopperMutationRemoteResponse(
    val list: ShoppingListRecord? = null,
    val entry: ShoppingListEntryRecord? = null,
    val route: ShoppingRouteRecord? = null,
)
