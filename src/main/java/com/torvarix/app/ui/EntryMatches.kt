/*
 * Suspending extension that passes token and listId to api.matches and returns its list unchanged.
 */
package com.torvarix.app.ui

import com.torvarix.app.data.EntryMatchesRecord

suspend fun ShopperViewModel.entryMatches(token: String, listId: Long): List<EntryMatchesRecord> {
    return api.matches(
        token = token,
        listId = listId)
}
