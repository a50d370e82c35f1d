/*
 * Gives every checklist row the same null content type; an index outside the list throws.
 */
package com.torvarix.app.ui

import com.torvarix.app.data.ShoppingListEntryRecord

internal class ChecklistItemContentType(
    private val items: List<ShoppingListEntryRecord>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
