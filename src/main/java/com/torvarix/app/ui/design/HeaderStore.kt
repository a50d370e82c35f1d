/*
 * Pairs a store name with an optional click handler, which defaults to null.
 */
package com.torvarix.app.ui.design

data class HeaderStore(val name: String, val onClick: (() -> Unit)? = null)
