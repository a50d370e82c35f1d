/*
 * Reporting contract for turning reporting on or off, recording mapping events and clearing
 * context.
 */
package com.torvarix.app.mapping

interface MappingCrashReporter {
    fun configure(enabled: Boolean)
    fun record(event: MappingCrashEvent)
    fun clearContext()
}
