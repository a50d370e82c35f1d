/*
 * Shows the app's stored surveys and exports any one of them as a ZIP, either copied into the
 * shared Downloads folder on Android 10 and later or handed to a share chooser on older versions.
 * The main screen loads the list from SurveyArchive off the main thread, then renders one
 * SurveyHistoryCard per survey. State held in the screen allows only one export at a time, and a
 * status line reports the result. saveSurveyToDownloads does the MediaStore copy, and the two
 * formatters shape the dates and sizes shown on each card.
 */
package com.torvarix.app.ui

import android.content.ContentValues
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.torvarix.app.mapping.StoredSurvey
import com.torvarix.app.mapping.SurveyArchive
import com.torvarix.app.ui.design.TreasurePage
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lists the stored surveys and exports each one as a raw ZIP. Exports never
 * delete or modify the source recording.
 */
@Composable
fun SurveyHistoryScreen(
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on filesDir, so the archive is rebuilt only if that directory changes, not on every
    // recomposition.
    val archive = remember(context.filesDir) { SurveyArchive(context.filesDir) }
    var surveys by remember { mutableStateOf<List<StoredSurvey>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // Holds the id of the survey being exported, or null when idle; it drives both the spinner on
    // that card and the disabling of every other card's button.
    var exportingSurveyId by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }

    // Runs once per archive instance and does the listing on the IO dispatcher; loading stays true
    // until the list arrives, so the spinner shows instead of the empty-state card.
    LaunchedEffect(archive) {
        surveys = withContext(Dispatchers.IO) { archive.list() }
        loading = false
    }

    TreasurePage(
        title = "Previous surveys",
        onBack = onBack,
        metric = surveys.takeIf { it.isNotEmpty() }?.size?.toString(),
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    "Save a raw survey ZIP to Downloads/Treasure Hunt. The original recording stays safely inside the app."
                } else {
                    "Export a raw survey ZIP. The original recording stays safely inside the app."
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            when {
                loading -> CircularProgressIndicator()
                surveys.isEmpty() -> Card(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        "No validated surveys yet. Save a survey from the Survey tab first.",
                        modifier = Modifier.padding(16.dp),
                    )
                }
                else -> surveys.forEach { survey ->
                    SurveyHistoryCard(
                        survey = survey,
                        exporting = exportingSurveyId == survey.surveyId,
                        exportEnabled = exportingSurveyId == null,
                        onExport = {
                            exportingSurveyId = survey.surveyId
                            message = "Preparing ${survey.surveyId}…"
                            scope.launch {
                                val result = withContext(Dispatchers.IO) {
                                    runCatching {
                                        // The ZIP is always built in cacheDir first; on newer
                                        // Android that file is then copied into Downloads, and on
                                        // older Android the same file is shared directly.
                                        val zip = archive.export(survey.surveyId, context.cacheDir)
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                            SurveyExportResult(zip, saveSurveyToDownloads(context, zip))
                                        } else {
                                            SurveyExportResult(zip)
                                        }
                                    }
                                }
                                // This runs on the composition scope's dispatcher after the IO
                                // work returns, and it runs before the result is inspected, so the
                                // buttons re-enable on both success and failure.
                                exportingSurveyId = null
                                result.onSuccess { exported ->
                                    if (exported.downloadName != null) {
                                        // downloadName is set only by the Downloads path, so a
                                        // non-null value means the copy finished and the name came
                                        // back from MediaStore.
                                        message = "Saved to Downloads/Treasure Hunt/${exported.downloadName}"
                                    } else {
                                        message = "ZIP ready: ${exported.zip.name}"
                                        // The authority must match a FileProvider declared for
                                        // this package under that name, and its configured paths
                                        // must cover the cache directory holding the ZIP.
                                        val uri = FileProvider.getUriForFile(
                                            context,
                                            "${context.packageName}.fileprovider",
                                            exported.zip,
                                        )
                                        context.startActivity(
                                            Intent.createChooser(
                                                Intent(Intent.ACTION_SEND).apply {
                                                    type = "application/zip"
                                                    putExtra(Intent.EXTRA_STREAM, uri)
                                                    putExtra(Intent.EXTRA_SUBJECT, "Treasure Hunt AR survey ${survey.surveyId}")
                                                    // Without this grant the receiving app could not
                                                    // read the content URI, because the file lives in
                                                    // app-private cache.
                                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                                },
                                                "Export previous AR survey",
                                            ),
                                        )
                                    }
                                }.onFailure { error ->
                                    message = "Could not export ${survey.surveyId}: ${error.message ?: error.javaClass.simpleName}"
                                }
                            }
                        },
                    )
                }
            }
            message?.let {
                // The colour is picked by matching the "Could not" prefix that only the failure
                // branch writes, so changing that wording also changes the colour.
                Text(
                    it,
                    color = if (it.startsWith("Could not")) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.primary
                    },
                )
            }
        }
    }
}

/**
 * Draws one survey's summary and its export button. The blank-name fallbacks, the byte formatting
 * and the issue list come entirely from the StoredSurvey fields passed in.
 */
@Composable
private fun SurveyHistoryCard(
    survey: StoredSurvey,
    exporting: Boolean,
    exportEnabled: Boolean,
    onExport: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(survey.storeName.ifBlank { "Store survey" }, style = MaterialTheme.typography.titleMedium)
                    Text(
                        "${survey.floor.ifBlank { "Ground" }} • ${formatSurveyDate(survey.createdAt)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text(formatBytes(survey.sizeBytes), style = MaterialTheme.typography.labelMedium)
            }
            Text(survey.surveyId, style = MaterialTheme.typography.bodySmall)
            Text(
                "${survey.poseCount} poses • ${survey.depthFrameCount} depth frames • ${survey.eventCount} events",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            if (survey.issues.isNotEmpty()) {
                // The issues are joined into a single error-coloured line and shown only when the
                // list is not empty.
                Text(survey.issues.joinToString(" • "), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            Button(
                onClick = onExport,
                modifier = Modifier.fillMaxWidth(),
                enabled = exportEnabled,
            ) {
                // While exporting, a small spinner precedes the label, and the label gets start
                // padding to separate the two.
                if (exporting) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                }
                Text(
                    if (exporting) {
                        "Preparing ZIP…"
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        "Save ZIP to Downloads"
                    } else {
                        "Export ZIP"
                    },
                    modifier = if (exporting) Modifier.padding(start = 10.dp) else Modifier,
                )
            }
        }
    }
}

/**
 * Copies the ZIP into Downloads/Treasure Hunt through MediaStore and returns the display name the
 * provider actually stored. Any failure after the entry is created deletes that entry and rethrows
 * the error to the caller's runCatching.
 */
@Throws(IOException::class)
private fun saveSurveyToDownloads(context: Context, zip: File): String {
    val resolver = context.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.Downloads.DISPLAY_NAME, zip.name)
        put(MediaStore.Downloads.MIME_TYPE, "application/zip")
        put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Treasure Hunt")
        // Marking the entry pending keeps it hidden from other apps until the bytes are fully
        // written.
        put(MediaStore.Downloads.IS_PENDING, 1)
    }
    // requireNotNull turns a null insert into an IllegalArgumentException carrying this message,
    // which the caller shows in the status line.
    val uri = requireNotNull(resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)) {
        "Android could not create a file in Downloads."
    }
    try {
        requireNotNull(resolver.openOutputStream(uri)) { "Android could not open the Downloads file." }.use { output ->
            zip.inputStream().use { input -> input.copyTo(output) }
        }
        // Clearing IS_PENDING publishes the finished file; this step happens only after the stream
        // is closed by use.
        resolver.update(
            uri,
            ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) },
            null,
            null,
        )
        // The stored name is read back because MediaStore may adjust DISPLAY_NAME, for example
        // when a file with that name already exists. A null cursor or an empty row falls through
        // to the original name.
        resolver.query(uri, arrayOf(MediaStore.Downloads.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
            ?.let { return it }
        return zip.name
    } catch (error: Throwable) {
        // Remove the half-written Downloads entry before propagating the failure.
        resolver.delete(uri, null, null)
        throw error
    }
}

/**
 * Replaces the T separator with a space, drops a trailing Z and keeps at most 19 characters, so a
 * value shaped yyyy-MM-ddTHH:mm:ss.SSSZ becomes "yyyy-MM-dd HH:mm:ss". A blank input yields
 * "Unknown date".
 */
private fun formatSurveyDate(value: String): String =
    value.replace('T', ' ').removeSuffix("Z").take(19).ifBlank { "Unknown date" }

/**
 * Uses binary units and one decimal place: 1_572_864 bytes is 1.5 × 1_048_576, so it shows "1.5
 * MB", while 1023 shows "1023 B". The decimal separator follows the default locale.
 */
private fun formatBytes(bytes: Long): String = when {
    bytes >= 1_073_741_824L -> "%.1f GB".format(bytes / 1_073_741_824.0)
    bytes >= 1_048_576L -> "%.1f MB".format(bytes / 1_048_576.0)
    bytes >= 1_024L -> "%.1f KB".format(bytes / 1_024.0)
    else -> "$bytes B"
}
