/*
 * Orders fulfillment records newest first: b's createdAt is compared with a's, reversing the
 * natural order.
 */
package com.torvarix.app.ui

import com.torvarix.app.data.FulfillmentOrderRecord

@PublishedApi
internal class NewestOrderFirstComparator : Comparator<FulfillmentOrderRecord> {
    override fun compare(a: FulfillmentOrderRecord, b: FulfillmentOrderRecord): Int =
        compareValues(b.createdAt, a.createdAt)
}
