/*
 * Bundles fulfillment item policy drafts with lists of replacement candidate products grouped
 * under Long keys.
 */
package com.torvarix.app.ui

import com.torvarix.app.data.FulfillmentItemPolicyDraft
import com.torvarix.app.data.ProductSummary

data class FulfillmentSetupSeed(
    val items: List<FulfillmentItemPolicyDraft>,
    val replacementCandidates: Map<Long, List<ProductSummary>>,
)
