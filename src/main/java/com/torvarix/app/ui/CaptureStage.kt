package com.torvarix.app.ui

/** Stages of the capture screen: scanning first, then taking the photo. */
internal enum class CaptureStage { SCAN, PHOTO }
