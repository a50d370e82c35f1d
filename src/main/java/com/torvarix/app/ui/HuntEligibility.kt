/*
 * Decides whether a store item fits a hunt: it must be from the same store and in stock, then
 * match either the hunt's selected product id or the hunt query against its name, brand and
 * category.
 */
package com.torvarix.app.ui

import com.torvarix.app.data.HuntRecord
import com.torvarix.app.data.ItemRecord

fun ItemRecord.isEligibleFor(hunt: HuntRecord): Boolean {
    if (storeId != hunt.storeId || soldOut || availability == "sold_out") {
        return false
    }

    val selectedProductId = hunt.selectedProductId
    if (selectedProductId != null) {
        // A selected product overrides query matching, so a same-store item with another id is
        // rejected even when its name matches.
        return productId == selectedProductId.toLong()
    }

    return productMatchesHuntQuery(
        query = hunt.queryText,
        name = name,
        brand = brand,
        category = category,
    )
}

fun productMatchesHuntQuery(
    query: String,
    name: String,
    brand: String,
    category: String,
): Boolean {
    val normalizedQuery = query.trim().lowercase()
    // A blank query matches nothing.
    if (normalizedQuery.isEmpty()) return false

    val productText = "$name $brand $category".lowercase()
    if (productText.contains(normalizedQuery)) return true

    // Fallback: any kept query token that starts a product word matches, e.g. query "oat milk"
    // against name "Oatly Drink" keeps "oat", which prefixes "oatly", so this returns true.
    val productTokens = productText.splitSearchTokens()
    return huntQueryTokens(normalizedQuery).any { queryToken ->
        productTokens.any { productToken -> productToken.startsWith(queryToken) }
    }
}

/**
 * Drops words under three characters and stop words, including packaging terms, so "jar of jam"
 * keeps only "jam".
 */
private fun huntQueryTokens(query: String): List<String> =
    query
        .splitSearchTokens()
        .filter { token ->
            token.length >= HUNT_QUERY_TOKEN_MIN_LENGTH &&
                token !in HUNT_QUERY_STOP_WORDS
        }

private fun String.splitSearchTokens(): List<String> =
    split(NON_ALPHANUMERIC)
        .filter { it.isNotEmpty() }

private val NON_ALPHANUMERIC = Regex("[^\\p{L}\\p{N}]+")
private const val HUNT_QUERY_TOKEN_MIN_LENGTH = 3
private val HUNT_QUERY_STOP_WORDS = setOf(
    "and",
    "any",
    "for",
    "its",
    "one",
    "our",
    "some",
    "the",
    "this",
    "that",
    "was",
    "were",
    "with",
    "your",
    "bag",
    "bags",
    "bottle",
    "bottles",
    "box",
    "boxes",
    "carton",
    "cartons",
    "case",
    "cases",
    "container",
    "containers",
    "jar",
    "jars",
    "jug",
    "jugs",
    "pack",
    "package",
    "packages",
    "packet",
    "packets",
    "packs",
    "pouch",
    "pouches",
    "tub",
    "tube",
    "tubes",
    "tubs",
)
