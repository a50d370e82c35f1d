/*
 * Supplies the current wall-clock time in milliseconds as a plain function value.
 */
package com.torvarix.app.data.local

internal object CurrentTimeMillisClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
