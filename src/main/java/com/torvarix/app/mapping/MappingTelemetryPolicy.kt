/*
 * Gates telemetry by class: a class passes only when the policy is enabled and the configured
 * level ranks at least as high as the class, and non-error classes are also sampled per survey.
 */
package com.torvarix.app.mapping

internal data class MappingTelemetryPolicy(
    val enabled: Boolean,
    val level: String,
    val samplePercent: Int,
) {
    fun allows(telemetryClass: String, surveyId: String): Boolean {
        val requiredRank = levelRank(telemetryClass)
        val activeRank = levelRank(normalizedLevel())
        // Unknown classes rank 0 and are always refused; an unrecognized level falls back to
        // errors.
        if (!enabled || requiredRank == 0 || activeRank < requiredRank) return false
        // Errors skip sampling; other classes need the survey's bucket below samplePercent clamped
        // to 0..100, so 0 admits none and 100 admits all.
        return telemetryClass == "errors" || sampleBucket(surveyId) < samplePercent.coerceIn(0, 100)
    }

    private fun normalizedLevel(): String = when (level.trim().lowercase()) {
        "off", "errors", "lifecycle", "verbose" -> level.trim().lowercase()
        else -> "errors"
    }

    private fun levelRank(value: String): Int = when (value) {
        "errors" -> 1
        "lifecycle" -> 2
        "verbose" -> 3
        else -> 0
    }

    companion object {
        // 32-bit FNV-1a hash of the survey id, reduced to a bucket in 0..99.
        fun sampleBucket(surveyId: String): Int {
            var hash = 0x811c9dc5L
            for (byte in surveyId.toByteArray(Charsets.UTF_8)) {
                hash = (hash xor (byte.toLong() and 0xffL)) * 0x01000193L and 0xffffffffL
            }
            // The mask keeps hash non-negative, so the bucket is always 0..99.
            return (hash % 100L).toInt()
        }
    }
}
