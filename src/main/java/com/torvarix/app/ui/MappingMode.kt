package com.torvarix.app.ui

/**
 * The two mapping modes a session can use.
 */
enum class MappingMode { ARCORE, PDR }
