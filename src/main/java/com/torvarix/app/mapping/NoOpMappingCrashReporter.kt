package com.torvarix.app.mapping

/**
 * Crash reporter that accepts configuration, events and context clearing and does nothing with
 * them.
 */
internal object NoOpMappingCrashReporter : MappingCrashReporter {
    override fun configure(enabled: Boolean) = Unit
    override fun record(event: MappingCrashEvent) = Unit
    override fun clearContext() = Unit
}
