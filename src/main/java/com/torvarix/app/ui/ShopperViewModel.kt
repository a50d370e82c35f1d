package com.torvarix.app.ui

import com.torvarix.app.data.ProductSummary
import com.torvarix.app.data.ShoppingListEntryRecord
import com.torvarix.app.data.ShoppingListRecord
import java.io.IOException

internal const val CONNECTION_ERROR_MESSAGE = "Couldn't reach Treasure Hunt. Check your connection and try again."

/**
 * Completed entries never count. A match is by product id, or by survey key when one is given.
 * Query text matches case-insensitively only when neither side has a survey key.
 */
internal fun ShoppingListRecord.findActiveDuplicate(
    queryText: String,
    productId: Long?,
    surveyCandidateKey: String = ""
): ShoppingListEntryRecord? {
    val normalizedQuery = queryText.trim()
    val normalizedSurveyKey = surveyCandidateKey.trim()
    return entries
        .filter { it.completedAt == null }
        .firstOrNull { entry ->
            (productId != null && entry.selectedProductId == productId) ||
                (normalizedSurveyKey.isNotEmpty() && entry.surveyCandidateKey == normalizedSurveyKey) ||
                (normalizedSurveyKey.isEmpty() && entry.surveyCandidateKey.isBlank() && entry.queryText.trim().equals(normalizedQuery, ignoreCase = true))
        }
}

internal fun shoppingListsForStore(lists: List<ShoppingListRecord>, storeId: Long?): List<ShoppingListRecord> {
    if (storeId == null) return emptyList()
    return lists.filter { list -> list.storeId == storeId }
}

internal fun nextListAfterDelete(lists: List<ShoppingListRecord>, deletedListId: Long, storeId: Long?): Long? {
    // Null when storeId is null or the deleted list was the store's only one.
    return shoppingListsForStore(lists, storeId).firstOrNull { it.id != deletedListId }?.id
}

internal fun listDeletedNotice(deletedName: String, replacedWithFreshList: Boolean): String? {
    val trimmedName = deletedName.trim()
    return if (replacedWithFreshList) {
        "Deleted \"$trimmedName\". Started a new empty list — each Store keeps one."
    } else {
        null
    }
}

internal fun listDeleteBlockedMessage(pendingSyncCount: Int, deletingShowingList: Boolean): String? {
    // Syncing changes block deletion only of the list being shown.
    if (!deletingShowingList) return null
    if (pendingSyncCount > 0) return "This list has changes still syncing. Try again in a moment."
    return null
}

internal fun listShareBlockedMessage(pendingSyncCount: Int): String? {
    if (pendingSyncCount > 0) return "This list has changes still syncing. Send it again in a moment."
    return null
}

internal fun bulkCompletionAction(entries: List<ShoppingListEntryRecord>): BulkCompletionAction? {
    if (entries.isEmpty()) return null
    // A list with any open entry offers "Check all".
    val allCompleted = entries.all { it.completedAt != null }
    return if (allCompleted) {
        BulkCompletionAction("Uncheck all", false)
    } else {
        BulkCompletionAction("Check all", true)
    }
}

internal fun friendlyApiErrorMessage(error: Throwable, fallback: String): String {
    // Any IOException maps to the connection message, whatever its own text.
    if (error is IOException) return CONNECTION_ERROR_MESSAGE
    return error.message?.takeIf { it.isNotBlank() } ?: fallback
}

internal fun cachedListForSwitch(
    lists: List<ShoppingListRecord>,
    activeListId: Long?,
    targetListId: Long
): ShoppingListRecord? {
    // Returns null for the list already open, so nothing replaces it with a cached copy.
    if (activeListId == targetListId) return null
    return lists.firstOrNull { it.id == targetListId }
}

internal fun mergeCachedListEntries(
    incoming: List<ShoppingListRecord>,
    cached: List<ShoppingListRecord>,
    openListId: Long
): List<ShoppingListRecord> {
    if (cached.isEmpty()) return incoming
    val cachedById = cached.associateBy { it.id }
    return incoming.map { incomingList ->
        val cachedList = cachedById[incomingList.id]
        // Only lists other than the open one borrow cached entries, and only when the incoming
        // copy is empty. The open list always takes the incoming copy, even if it is empty.
        if (incomingList.id != openListId && incomingList.entries.isEmpty() && cachedList != null && cachedList.entries.isNotEmpty()) {
            incomingList.copy(entries = cachedList.entries)
        } else {
            incomingList
        }
    }
}

internal fun listItemsPlaceholder(
    signedIn: Boolean,
    listLoading: Boolean,
    hasItems: Boolean
): ListItemsPlaceholder {
    if (hasItems) return ListItemsPlaceholder.None
    if (listLoading) return ListItemsPlaceholder.Spinner
    // Signed-out users never see the empty text.
    return if (signedIn) ListItemsPlaceholder.EmptyText else ListItemsPlaceholder.None
}

internal fun listHeadingTitle(activeListName: String?): String =
    activeListName?.trim()?.ifEmpty { null } ?: "My list"

internal fun surveyLookupKey(summary: ProductSummary): String {
    val candidateKey = summary.surveyCandidateKey.trim().takeIf { it.isNotEmpty() }
    // The prefixes keep keys and labels from colliding. A blank key with label " Milk " gives
    // "label:milk".
    return if (candidateKey != null) "key:$candidateKey" else "label:${summary.surveyLabel.trim().lowercase()}"
}

internal fun surveyLookupKey(record: ShoppingListEntryRecord): String {
    val candidateKey = record.surveyCandidateKey.trim().takeIf { it.isNotEmpty() }
    return if (candidateKey != null) "key:$candidateKey" else "label:${record.queryText.trim().lowercase()}"
}
