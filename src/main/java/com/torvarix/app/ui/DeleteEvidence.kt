package com.torvarix.app.ui

import java.io.File

/** Delete one evidence file. */
internal fun deleteEvidence(evidence: File): Boolean = evidence.delete()
