package com.torvarix.app.ui

import android.app.Application
import com.torvarix.app.mapping.SurveyPreviewArchive

/** Create a preview archive of the current survey in the cache directory. */
internal fun MappingViewModel.createPreviewSnapshot(): SurveyPreviewArchive? =
  arEngine.createPreviewArchive(getApplication<Application>().cacheDir)
