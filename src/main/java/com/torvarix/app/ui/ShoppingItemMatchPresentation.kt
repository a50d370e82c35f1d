/*
 * Holds the text and choice-related flags for displaying one shopping item match.
 */
package com.torvarix.app.ui

data class ShoppingItemMatchPresentation(
  val summary: String,
  val showChoices: Boolean = false,
  val canChangeChoice: Boolean = false,
)
