package com.torvarix.app.recognition

/** A price string stable for ≥ [PriceFrameAnalyzer.STABLE_FRAMES] consecutive frames. */
data class PriceCandidate(val cents: Long, val streak: Int)
