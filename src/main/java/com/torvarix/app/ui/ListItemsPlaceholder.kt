/*
 * Names the three placeholder choices that a list of items can show.
 */
package com.torvarix.app.ui

enum class ListItemsPlaceholder {
    Spinner,
    EmptyText,
    None,
}
