/*
 * Runs the native mobile map core on an archive file off the main thread and decodes its JSON into
 * a live map preview. The result is rejected unless the binding version, schema version, live
 * profile and matching survey ids in geometry and trajectory all check out.
 */
package com.torvarix.app.mapping

import com.torvarix.mobilemap.Mobilemap
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class OnDeviceMapReconstructor {
    /**
     * Unknown JSON fields are ignored, so extra output from the core does not fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun reconstruct(archive: File): LiveMapPreview = withContext(Dispatchers.Default) {
        check(Mobilemap.version() == EXPECTED_BINDING_VERSION) {
            "Unsupported mobile map core ${Mobilemap.version()}."
        }
        val raw = Mobilemap.reconstructFile(archive.absolutePath)
        val preview = json.decodeFromString(LiveMapPreview.serializer(), raw)
        check(preview.schemaVersion == EXPECTED_SCHEMA_VERSION && preview.profile == "live") {
            "Unsupported live map preview schema ${preview.schemaVersion}."
        }
        check(preview.report.surveyId == preview.trajectory.surveyId) {
            "Live map geometry and trajectory came from different surveys."
        }
        preview
    }

    private companion object {
        const val EXPECTED_BINDING_VERSION = "mobilemap/2"
        const val EXPECTED_SCHEMA_VERSION = 2
    }
}
