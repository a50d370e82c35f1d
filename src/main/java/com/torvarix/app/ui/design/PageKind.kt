/*
 * Classifies pages; every kind except Task shows the bottom navigation.
 */
package com.torvarix.app.ui.design

enum class PageKind { Tab, Detail, Task;
    val showsBottomNav: Boolean get() = this != Task
}
