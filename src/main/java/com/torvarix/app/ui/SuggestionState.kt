/*
 * Models the states of sending a suggestion, with failures carrying a message.
 */
package com.torvarix.app.ui

internal sealed interface SuggestionState {
    data object Idle : SuggestionState
    data object Sending : SuggestionState
    data object Sent : SuggestionState
    data class Error(val message: String) : SuggestionState
}
