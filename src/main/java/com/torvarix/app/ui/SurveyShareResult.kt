/*
 * Zips the finalized survey into the cache directory and builds a send intent that shares it
 * through a FileProvider URI, returning the file name with the intent. Any failure is returned in
 * the Result rather than thrown.
 */
package com.torvarix.app.ui

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import kotlin.io.nameWithoutExtension

internal fun MappingViewModel.buildSurveyShareResult(context: Context): Result<Pair<String, Intent>> =
  runCatching {
    val file =
      arEngine.exportZip(context.cacheDir)
        ?: error("No finalized survey is available.")
    val uri =
      FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        file,
      )
    val intent =
      Intent(Intent.ACTION_SEND).apply {
        type = "application/zip"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, "Treasure Hunt AR survey ${file.nameWithoutExtension}")
        // Lets the receiving app read the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
    file.name to intent
  }
