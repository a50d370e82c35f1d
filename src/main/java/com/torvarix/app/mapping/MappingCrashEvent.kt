/*
 * One reportable mapping event: store, survey, event type, error code, HTTP status and metrics.
 */
package com.torvarix.app.mapping

import com.torvarix.app.data.MappingEventMetrics

data class MappingCrashEvent(
    val storeId: Long,
    val surveyId: String,
    val eventType: String,
    val errorCode: String,
    val httpStatus: Int,
    val metrics: MappingEventMetrics,
)
