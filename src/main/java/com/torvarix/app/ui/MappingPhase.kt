/*
 * Declares eight mapping phases, from SETUP through UPLOADING to SAVED, plus ERROR.
 */
package com.torvarix.app.ui

enum class MappingPhase {
    SETUP,
    PREPARED,
    TRACKING,
    PAUSED,
    REVIEW,
    UPLOADING,
    SAVED,
    ERROR,
}
