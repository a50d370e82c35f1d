/*
 * Shared channel id, notification id and heartbeat intervals for the hunt presence foreground
 * service.
 */
package com.torvarix.app.fulfillment

internal const val HUNT_PRESENCE_CHANNEL_ID = "hunt_presence"

internal const val HUNT_PRESENCE_NOTIFICATION_ID = 4103

internal const val HUNT_PRESENCE_REFRESH_MILLIS = 45_000L

internal const val HUNT_PRESENCE_RETRY_MILLIS = 15_000L
