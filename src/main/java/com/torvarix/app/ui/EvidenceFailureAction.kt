/*
 * Three constants for outcomes: sign in, conflict, or offer fallback.
 */
package com.torvarix.app.ui

enum class EvidenceFailureAction { SIGN_IN, CONFLICT, OFFER_FALLBACK }
