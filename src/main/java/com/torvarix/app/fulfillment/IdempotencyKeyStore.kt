/*
 * Keeps one idempotency key per scope in a preferences file named after the namespace. A retried
 * request reuses the stored key until complete removes it.
 */
package com.torvarix.app.fulfillment

import android.content.Context

import com.torvarix.app.data.FulfillmentApi

class IdempotencyKeyStore(context: Context, namespace: String) {
  private val prefs =
    context.applicationContext.getSharedPreferences(
      "fulfillment_idempotency_$namespace",
      Context.MODE_PRIVATE,
    )

  /**
   * Synchronized so that two callers missing the same scope cannot each store a different key.
   */
  @Synchronized
  fun key(scope: String): String {
    prefs.getString(scope, null)?.let {
      return it
    }
    val key = FulfillmentApi.newIdempotencyKey()
    // commit writes synchronously, so the key is on disk before it is returned.
    prefs.edit().putString(scope, key).commit()
    return key
  }

  fun complete(scope: String) {
    prefs.edit().remove(scope).apply()
  }
}
