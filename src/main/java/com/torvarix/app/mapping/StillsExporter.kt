package com.torvarix.app.mapping

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

fun scopedStillsManifest(
    sourceManifest: String,
    plan: StillsPlanResult,
    selectedStillCount: Int = plan.selectedStillCount,
): String {
    // Throws IllegalArgumentException for a negative count or one above the source count.
    require(selectedStillCount in 0..plan.sourceStillCount)
    val source = Json.parseToJsonElement(sourceManifest).jsonObject
    // A missing or non-object "derived" is treated as empty.
    val sourceDerived = source["derived"] as? JsonObject ?: JsonObject(emptyMap())
    val maximumStills = plan.maximumStills
    val derived = buildJsonObject {
        // Source keys are copied first, so the scoped values below replace any with the same name.
        sourceDerived.forEach { (key, value) -> put(key, value) }
        put("dataset_scope", plan.datasetScope)
        put("partial", plan.isPartial(selectedStillCount))
        put("source_still_count", plan.sourceStillCount)
        put("selected_still_count", selectedStillCount)
        put("still_count", selectedStillCount)
        put("still_resource_budget", buildJsonObject {
            put("mode", if (maximumStills == null) "unlimited" else "maximum")
            if (maximumStills != null) put("maximum", maximumStills)
        })
    }
    return buildJsonObject {
        // The new "derived" is put after the copy, so it replaces the source's.
        source.forEach { (key, value) -> put(key, value) }
        put("derived", derived)
    }.toString()
}
