package com.torvarix.app.ui

/**
 * It carries only the wrapped cause, and its message comes from that cause.
 */
internal class EvidencePackagingException(cause: Throwable) : Exception(cause)
