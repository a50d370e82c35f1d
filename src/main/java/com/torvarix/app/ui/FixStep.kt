package com.torvarix.app.ui

/** Steps of the fix flow. */
enum class FixStep {
    /**
     * Declaration order sets ordinal and compareTo, so reordering changes any ordering between
     * steps.
     */
    Asking,

    OfferPin,

    Pinning,
}
