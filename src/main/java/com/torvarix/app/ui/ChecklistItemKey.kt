/*
 * Builds each lazy-list key by passing both the row index and the entry at that index to the
 * supplied key function.
 */
package com.torvarix.app.ui

import com.torvarix.app.data.ShoppingListEntryRecord

internal class ChecklistItemKey(
    private val key: (Int, ShoppingListEntryRecord) -> Any,
    private val items: List<ShoppingListEntryRecord>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
