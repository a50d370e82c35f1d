/*
 * Lists the recorded survey directories under the app's files directory and packs one of them into
 * a zip for sharing. list reads each subdirectory's manifest.json. When the manifest is absent or
 * unreadable, it falls back to the directory name and empty or zero values, and it attaches
 * plain-text issues for missing recording files or an unfinished survey. export checks the
 * requested identifier through surveyDirectory, then hands the directory to exportDirectory, which
 * SurveyBundleWriter also calls directly for its evidence and preview archives.
 */
package com.torvarix.app.mapping

import java.io.File
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.Json

class SurveyArchive(private val filesDir: File) {
    /**
     * The same surveys subdirectory that SurveyBundleWriter creates its survey directories in
     * under filesDir.
     */
    private val surveysRoot = File(filesDir, SURVEYS_DIRECTORY)
    /**
     * ignoreUnknownKeys lets manifests that carry fields absent from StoredSurveyManifest still
     * decode instead of failing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Sorts newest first by the manifest's createdAt text, breaking ties by survey id descending.
     * The writer's fixed-width ISO timestamps sort correctly as text, and surveys without a
     * readable manifest get an empty createdAt and land last. An unreadable root yields null from
     * listFiles, which orEmpty turns into an empty list.
     */
    fun list(): List<StoredSurvey> = surveysRoot.listFiles()
        .orEmpty()
        .filter(File::isDirectory)
        .map(::readSurvey)
        .sortedWith(compareByDescending<StoredSurvey> { it.createdAt }.thenByDescending { it.surveyId })

    fun export(surveyId: String, cacheDir: File): File {
        val directory = surveyDirectory(surveyId)
        require(directory.isDirectory) { "Survey $surveyId is no longer on this phone." }
        // Walks the whole tree, so files inside subdirectories such as depth count here too.
        require(directory.walkTopDown().any(File::isFile)) {
            "Survey $surveyId does not contain any files."
        }
        return exportDirectory(directory, cacheDir, surveyId)
    }

    private fun readSurvey(directory: File): StoredSurvey {
        val manifestFile = File(directory, MANIFEST_FILE)
        // A missing file or a parse failure becomes null, so one broken survey does not stop the
        // listing.
        val manifest = runCatching {
            json.decodeFromString<StoredSurveyManifest>(manifestFile.readText(Charsets.UTF_8))
        }.getOrNull()
        val sessionFile = File(directory, SESSION_FILE)
        val posesFile = File(directory, POSES_FILE)
        val issues = buildList {
            if (!manifestFile.isFile) add("Manifest missing")
            // A zero-length file counts as missing, the same as an absent one.
            if (!sessionFile.isFile || sessionFile.length() <= 0L) add("ARCore recording missing")
            if (!posesFile.isFile || posesFile.length() <= 0L) add("Pose log missing")
            // A null manifest also takes this branch, so an unreadable manifest is reported as
            // interrupted as well.
            if (manifest?.finishedAt.isNullOrBlank()) add("Survey was interrupted")
        }
        return StoredSurvey(
            surveyId = manifest?.surveyId?.takeIf(String::isNotBlank) ?: directory.name,
            storeName = manifest?.storeName.orEmpty(),
            floor = manifest?.floor.orEmpty(),
            createdAt = manifest?.createdAt.orEmpty(),
            finishedAt = manifest?.finishedAt,
            depthFrameCount = manifest?.depthFrameCount ?: 0,
            poseCount = manifest?.poseCount ?: 0,
            eventCount = manifest?.eventCount ?: 0,
            sizeBytes = directory.walkTopDown().filter(File::isFile).sumOf(File::length),
            issues = issues,
        )
    }

    /**
     * Rejects identifiers outside SURVEY_ID, then compares canonical paths so the result must be a
     * direct child of the surveys root. A survey directory that canonicalizes to somewhere else
     * fails the second check.
     */
    private fun surveyDirectory(surveyId: String): File {
        require(SURVEY_ID.matches(surveyId)) { "Invalid survey identifier." }
        val root = surveysRoot.canonicalFile
        val directory = File(root, surveyId).canonicalFile
        require(directory.parentFile == root) { "Invalid survey location." }
        return directory
    }

    companion object {
        private const val SURVEYS_DIRECTORY = "surveys"
        private const val MANIFEST_FILE = "manifest.json"
        private const val SESSION_FILE = "session.mp4"
        private const val POSES_FILE = "poses.jsonl"
        /**
         * One letter or digit, then up to 95 letters, digits or hyphens: 1 to 96 characters with
         * no dots or slashes.
         */
        private val SURVEY_ID = Regex("[A-Za-z0-9][A-Za-z0-9-]{0,95}")

        internal fun exportDirectory(
            directory: File,
            cacheDir: File,
            surveyId: String,
            excludeEntries: Set<String> = emptySet(),
            fileSuffix: String = "",
        ): File {
            // Zips every regular file under directory into cacheDir/survey_exports, naming the
            // archive from surveyId and fileSuffix and overwriting an earlier archive of the same
            // name. Entry names are forward-slash paths relative to directory, so excludeEntries
            // must match that form; for example, session.mp4 matches only at the top level.
            val exportDirectory = File(cacheDir, "survey_exports").apply { mkdirs() }
            val archive = File(exportDirectory, "treasure-hunt-survey-$surveyId$fileSuffix.zip")
            ZipOutputStream(archive.outputStream()).use { zip ->
                zip.setLevel(Deflater.BEST_SPEED)
                directory.walkTopDown()
                    .filter(File::isFile)
                    .sortedBy { it.relativeTo(directory).invariantSeparatorsPath }
                    .forEach { file ->
                        val entryName = file.relativeTo(directory).invariantSeparatorsPath
                        if (entryName in excludeEntries) return@forEach
                        zip.putNextEntry(ZipEntry(entryName))
                        file.inputStream().use { input -> input.copyTo(zip) }
                        zip.closeEntry()
                    }
            }
            return archive
        }
    }
}
