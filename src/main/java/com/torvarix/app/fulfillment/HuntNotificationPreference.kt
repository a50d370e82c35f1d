/*
 * Holds whether the user has turned Hunt alerts on.
 */
package com.torvarix.app.fulfillment

data class HuntNotificationPreference(val enabled: Boolean)
