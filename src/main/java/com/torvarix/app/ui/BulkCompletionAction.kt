/*
 * Holds a display label together with a completed flag.
 */
package com.torvarix.app.ui

data class BulkCompletionAction(val label: String, val completed: Boolean)
