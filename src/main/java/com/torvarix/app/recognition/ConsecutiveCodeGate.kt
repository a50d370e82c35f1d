package com.torvarix.app.recognition

// Guards against single-frame misreads: a code is accepted only once the same
// accepted value has been observed twice in a row.
class ConsecutiveCodeGate(
    // Decides which trimmed, non-empty values count as candidates.
    private val accept: (String) -> Boolean
) {
    private var locked = false
    private var previous: String? = null

    /**
     * Feed one analyzed frame. `null`, blank and rejected values are ignored.
     * Returns a code once the same one has been observed twice in a row;
     * every later call returns null.
     */
    fun observe(raw: String?): String? {
        if (locked) return null

        val candidate = raw?.trim()?.takeIf { it.isNotEmpty() && accept(it) }
            ?: return null

        // Ignored input leaves previous untouched, so "A", null, "A" still locks on A, while a
        // different accepted code restarts the count.
        if (candidate != previous) {
            previous = candidate
            return null
        }

        locked = true
        return candidate
    }
}
