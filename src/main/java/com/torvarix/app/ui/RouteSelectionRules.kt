package com.torvarix.app.ui

import com.torvarix.app.data.EntryMatchesRecord
import com.torvarix.app.data.ProductCandidateRecord
import com.torvarix.app.data.ProductSummary
import com.torvarix.app.data.ShoppingListEntryRecord

/**
 * Active entries with no selected product and no survey key whose match has
 * more than one candidate. The shopper/runner must choose one of those products.
 */
internal fun entriesRequiringProductSelection(
    entries: List<ShoppingListEntryRecord>,
    matches: Map<Long, EntryMatchesRecord>,
): List<ShoppingListEntryRecord> =
    entries.filter { entry ->
        entry.completedAt == null &&
            entry.selectedProductId == null &&
            entry.surveyCandidateKey.isBlank() &&
            matches[entry.id]?.candidates.orEmpty().size > 1
    }

/**
 * True when every active entry has a selected product, a survey key or a match
 * row, and no active entry still needs a product choice. A queue without active
 * entries is never ready.
 */
internal fun runnerSetupEntriesReady(
    entries: List<ShoppingListEntryRecord>,
    matches: Map<Long, EntryMatchesRecord>,
): Boolean {
    val activeEntries = entries.filter { it.completedAt == null }
    if (activeEntries.isEmpty()) return false

    val allEntriesHaveQuerySnapshot = activeEntries.all { entry ->
        entry.selectedProductId != null ||
            entry.surveyCandidateKey.isNotBlank() ||
            matches.containsKey(entry.id)
    }
    return allEntriesHaveQuerySnapshot &&
        entriesRequiringProductSelection(activeEntries, matches).isEmpty()
}

internal fun entryWithProductChoice(
    entry: ShoppingListEntryRecord,
    product: ProductSummary,
): ShoppingListEntryRecord {
    // Only a real product without a survey label becomes an exact selection.
    val selectedProductId = product.id.takeIf { it > 0L && product.surveyLabel.isBlank() }
    // queryText prefers the survey label. Without an exact id, the entry routes in "any" mode.
    return entry.copy(
        queryText = product.surveyLabel.ifBlank { product.name }.trim(),
        surveyCandidateKey = product.surveyCandidateKey,
        matchMode = if (selectedProductId == null) "any" else "exact",
        selectedProductId = selectedProductId,
    )
}

/** An entry is survey-located if it has a saved survey key or a survey candidate. */
internal fun entryIsSurveyLocated(
    item: ShoppingListEntryRecord,
    surveyCandidate: ProductSummary?,
): Boolean = item.surveyCandidateKey.isNotBlank() || surveyCandidate != null

/**
 * Loaded rows replace previous ones. Entries missing from the loaded rows keep
 * their previous row, rebound to the current entry. Rows for entries no longer
 * in the list are dropped.
 */
internal fun mergedEntryMatches(
    previous: Map<Long, EntryMatchesRecord>,
    loaded: List<EntryMatchesRecord>,
    entries: List<ShoppingListEntryRecord>,
): Map<Long, EntryMatchesRecord> {
    val loadedByEntry = loaded.associateBy { it.entry.id }
    val preserved = entries.mapNotNull { entry ->
        if (loadedByEntry.containsKey(entry.id)) return@mapNotNull null
        // Rebinding to the current entry keeps the reused row in step with edits made since it was
        // loaded.
        previous[entry.id]?.let { entry.id to it.copy(entry = entry) }
    }
    // Preserved keys never overlap loaded keys, so the plus only adds entries. If loaded holds two
    // rows for one entry id, associateBy keeps the last one.
    return loadedByEntry + preserved
}

/**
 * Images and placement come from the match first, then from the survey
 * candidate. A match frame replaces the survey candidate's bounding box.
 */
internal fun productFramePresentation(
    item: ShoppingListEntryRecord,
    matches: EntryMatchesRecord?,
    surveyCandidate: ProductSummary?,
): ProductFramePresentation {
    // orEmpty binds to the survey branch. Blank match or survey URLs fall through to the next
    // source, and the result is never null.
    val thumbnailUrl = matches?.thumbnailUrl?.takeIf { it.isNotBlank() }
        ?: surveyCandidate?.thumbnailUrl?.takeIf { it.isNotBlank() }
        .orEmpty()
    val frameUrl = matches?.frameUrl?.takeIf { it.isNotBlank() }
        ?: surveyCandidate?.frameUrl?.takeIf { it.isNotBlank() }
        .orEmpty()
    // The survey bounding box is dropped whenever the match supplies its own frame, even if the
    // thumbnail still comes from the survey candidate.
    val bbox = if (matches?.frameUrl?.isNotBlank() == true) emptyList()
    else surveyCandidate?.frameBbox2d.orEmpty()
    // A non-null placementId on the entry wins even when it is 0. Match and survey ids count only
    // when positive, and 0 means none.
    val placementId = item.placementId
        ?: matches?.placementId?.takeIf { it > 0L }
        ?: surveyCandidate?.placementId?.takeIf { it > 0L }
        ?: 0L
    return ProductFramePresentation(
        thumbnailUrl = thumbnailUrl,
        frameUrl = frameUrl,
        frameBbox = bbox,
        placementId = placementId,
    )
}

/** Summary shown for a placement reported missing. */
internal fun disputedSummary(huntOpen: Boolean): String =
    if (huntOpen) "⚠ Reported missing — being checked"
    else "⚠ Reported missing"

internal fun entryIsDisputed(
    matches: EntryMatchesRecord?,
    surveyCandidate: ProductSummary?,
): Boolean =
    matches?.placementStatus == "disputed" ||
        surveyCandidate?.status == "disputed"

internal fun shoppingItemMatchPresentation(
    item: ShoppingListEntryRecord,
    matches: EntryMatchesRecord?,
    surveyCandidate: ProductSummary?,
    disputed: Boolean = entryIsDisputed(matches, surveyCandidate),
    huntOpen: Boolean = false,
): ShoppingItemMatchPresentation {
    // Order matters here. A missing match row shows as still checking before any dispute is
    // considered, and a dispute hides candidate counts.
    if (matches == null) return ShoppingItemMatchPresentation("Checking Store matches…")
    if (disputed) return ShoppingItemMatchPresentation(disputedSummary(huntOpen))

    val candidates = matches.candidates
    if (candidates.isEmpty()) {
        return ShoppingItemMatchPresentation(
            when {
                matches.confirmed -> "✓ Confirmed on the shelf"
                entryIsSurveyLocated(item, surveyCandidate) ->
                    "? Survey location · will route as unconfirmed"
                else -> "No current Store match"
            },
        )
    }
    if (candidates.size == 1) {
        // A single candidate needs no choice, which matches the more-than-one rule in
        // entriesRequiringProductSelection.
        return ShoppingItemMatchPresentation(matchedSummary(item, candidates.first().product.name))
    }

    // A selected id that is absent from the current candidates falls through to asking for a new
    // choice.
    val selected = item.selectedProductId?.let { id ->
        candidates.firstOrNull { it.product.id == id }
    }
    return if (selected != null) {
        ShoppingItemMatchPresentation(
            summary = matchedSummary(item, selected.product.name),
            canChangeChoice = true,
        )
    } else {
        ShoppingItemMatchPresentation(
            summary = "${candidates.size} matches · Choose one",
            showChoices = true,
        )
    }
}

private fun matchedSummary(
    record: ShoppingListEntryRecord,
    productName: String,
): String =
    if (productName.trim().equals(record.queryText.trim(), ignoreCase = true)) {
        "Matched in this Store"
    } else {
        "Matched · $productName"
    }
