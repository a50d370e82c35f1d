/*
 * Turns a push data payload into a typed wakeup that carries a notification id and a category.
 */
package com.torvarix.app.fulfillment

data class FulfillmentPushWakeup(
    val notificationId: Long,
    val eventCategory: String,
) {
    companion object {
        /**
         * Returns null when notification_id is missing or not numeric, or when event_category is
         * absent or not one of the five listed values, matched exactly and case-sensitively.
         */
        fun from(payload: Map<String, String>): FulfillmentPushWakeup? {
            val notificationId = payload["notification_id"]?.toLongOrNull() ?: return null
            val category = payload["event_category"]
                ?.takeIf {
                    it in setOf(
                        "fulfillment_order",
                        "runner_assignment",
                        "account",
                        "hunt_available",
                        "hunt_submission_received",
                    )
                } ?: return null
            return FulfillmentPushWakeup(notificationId, category)
        }
    }
}
