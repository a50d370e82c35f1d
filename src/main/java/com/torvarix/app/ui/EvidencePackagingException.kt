package com.torvarix.app.ui

/**
 * Private to this file; it carries only the wrapped cause, and its message comes from that cause.
 */
private class EvidencePackagingException(cause: Throwable) : Exception(cause)
