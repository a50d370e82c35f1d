/*
 * Lists the two mapping modes, each carrying a display label string.
 */
package com.torvarix.app.ui

enum class MappingMode(val label: String) {
    PDR("Phone-only fallback"),
    ARCORE("ARCore sync")
}
