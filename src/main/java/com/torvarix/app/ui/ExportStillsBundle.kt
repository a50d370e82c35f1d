package com.torvarix.app.ui

import android.app.Application
import com.torvarix.app.mapping.StillsExporter
import com.torvarix.app.mapping.StillsPlanner
import java.io.File

/**
 * Build the stills bundle from the survey recording.
 * Progress is reported through the stills status.
 */
internal suspend fun MappingViewModel.exportStillsBundle(): File {
  // Throws instead of exporting when the engine returns no source directory.
  val source = arEngine.stillsSourceDirectory()
    ?: error("The survey recording is no longer available.")
  val exporter = StillsExporter(StillsPlanner())
  // Progress is a fraction that toInt truncates, so 0.427 shows 42%.
  return exporter.export(
    surveyDirectory = source,
    outputDirectory = getApplication<Application>().cacheDir,
    surveyId = arStatus.surveyId,
    onProgress = { progress ->
      stillsStatus = "Preparing stills… ${(progress * 100).toInt()}%"
    },
  )
}
