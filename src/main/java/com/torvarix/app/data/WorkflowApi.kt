/*
 * Wraps the shopping backend's JSON HTTP API for lists, entries, routes, hunts, notifications and
 * placements, and adds helpers that work out what a route is missing and how to replan it. Each
 * public method builds a path and query string, then calls one of the private get, post, patch or
 * delete helpers. Those helpers add a bearer header and an optional Idempotency-Key, encode the
 * body with the shared Json settings, run the call on the IO dispatcher and either decode the
 * reply or throw an ApiException. The only state is the client and Json configuration, which every
 * call reuses.
 */
package com.torvarix.app.data

import com.torvarix.app.BuildConfig
import java.net.URLEncoder
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Paths are joined to baseUrl by plain string concatenation, and every path here starts with a
 * slash.
 */
class WorkflowApi(
    private val baseUrl: String = BuildConfig.API_BASE_URL
) {
    private val client: OkHttpClient = ApiHttp.shared
    /**
     * ignoreUnknownKeys lets replies carry extra fields without failing decoding, while
     * encodeDefaults and explicitNulls make request bodies include defaulted properties and write
     * null properties as JSON null rather than leaving them out.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = true
    }
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * Only the filters that are given reach the query, and a blank status is dropped; storeId 3
     * with status "open now" gives "?store_id=3&status=open+now", since URLEncoder form-encodes
     * spaces as plus signs.
     */
    suspend fun lists(token: String, storeId: Long? = null, status: String? = null): List<ShoppingListRecord> {
        val params = buildList {
            storeId?.let { add("store_id=$it") }
            status?.takeIf { it.isNotBlank() }?.let { add("status=${URLEncoder.encode(it, "UTF-8")}") }
        }
        // With no filters the path carries no "?" at all.
        val suffix = if (params.isEmpty()) "" else "?${params.joinToString("&")}"
        return get("/shopping-lists$suffix", token)
    }

    suspend fun createList(token: String, storeId: Long, name: String = "My list"): ShoppingListRecord =
        post("/shopping-lists", token, CreateListRequest(storeId, name))

    suspend fun list(token: String, listId: Long): ShoppingListRecord =
        get("/shopping-lists/$listId", token)

    suspend fun renameList(token: String, listId: Long, name: String): ShoppingListRecord =
        patch("/shopping-lists/$listId", token, RenameListRequest(name))

    suspend fun deleteList(token: String, listId: Long) =
        delete("/shopping-lists/$listId", token)

    suspend fun shareList(token: String, listId: Long): ShoppingListShareRecord =
        post("/shopping-lists/$listId/shares", token, EmptyRequest)

    /**
     * Here token is the share token, which goes URL-encoded into the path, and the request is sent
     * without an Authorization header.
     */
    suspend fun sharedList(token: String): ShoppingListSharePreviewRecord =
        get("/shopping-list-shares/${URLEncoder.encode(token, "UTF-8")}", null)

    /**
     * shareToken picks the shared list in the path, while token authenticates the caller who
     * receives the copy.
     */
    suspend fun copySharedList(token: String, shareToken: String): ShoppingListRecord =
        post("/shopping-list-shares/${URLEncoder.encode(shareToken, "UTF-8")}/copy", token, EmptyRequest)

    /**
     * Product search is sent without an Authorization header.
     */
    suspend fun searchProducts(storeId: Long, query: String, limit: Int = 20): List<ProductSummary> =
        get("/stores/$storeId/products/search?q=${URLEncoder.encode(query, "UTF-8")}&limit=$limit", null)

    suspend fun importDeviceList(token: String, listId: Long, deviceId: String): List<ShoppingListEntryRecord> =
        post("/shopping-lists/$listId/import-device", token, ImportDeviceRequest(deviceId, true))

    /**
     * Non-positive placement ids are sent as null, and a null surveyCandidateKey is sent as an
     * empty string; matchMode is "exact" only when selectedProductId is given, so addEntry(t, 1,
     * "milk") sends matchMode "any" and a null product.
     */
    suspend fun addEntry(
        token: String,
        listId: Long,
        queryText: String,
        selectedProductId: Long? = null,
        surveyCandidateKey: String? = "",
        placementId: Long? = null
    ): ShoppingListEntryRecord = post(
        "/shopping-lists/$listId/entries",
        token,
        AddEntryRequest(
            queryText = queryText,
            placementId = placementId?.takeIf { it > 0 },
            surveyCandidateKey = surveyCandidateKey.orEmpty(),
            matchMode = if (selectedProductId == null) "any" else "exact",
            selectedProductId = selectedProductId
        )
    )

    /**
     * The idempotency key is forwarded as a header only when it is non-blank.
     */
    suspend fun setEntryCompleted(
        token: String,
        listId: Long,
        entryId: Long,
        completed: Boolean,
        idempotencyKey: String? = null
    ): ShoppingListEntryRecord = patch(
        "/shopping-lists/$listId/entries/$entryId",
        token,
        CompleteEntryRequest(completed = completed),
        idempotencyKey = idempotencyKey
    )

    /**
     * A null productId is written as JSON null, which the explicitNulls setting keeps in the body.
     */
    suspend fun selectEntryProduct(
        token: String,
        listId: Long,
        entryId: Long,
        productId: Long?
    ): ShoppingListEntryRecord = patch(
        "/shopping-lists/$listId/entries/$entryId",
        token,
        SelectEntryProductRequest(selectedProductId = productId)
    )

    suspend fun chooseEntryProduct(
        token: String,
        listId: Long,
        entryId: Long,
        product: ProductSummary
    ): ShoppingListEntryRecord {
        // An exact product is only selected for real products without a survey label.
        val productId = product.id.takeIf { it > 0 && product.surveyLabel.isBlank() }
        // A non-blank survey label replaces the product name as the entry text; product id 42 with
        // label "" gives exact match on 42 with its name, while the same product labelled "Fresh
        // milk" gives matchMode "any", no product id and text "Fresh milk".
        val queryText = product.surveyLabel.ifBlank { product.name }.trim()
        return patch(
            "/shopping-lists/$listId/entries/$entryId",
            token,
            ChooseEntryProductRequest(
                queryText = queryText,
                surveyCandidateKey = product.surveyCandidateKey.ifBlank { null },
                matchMode = if (productId == null) "any" else "exact",
                selectedProductId = productId
            )
        )
    }

    suspend fun deleteEntry(token: String, listId: Long, entryId: Long) =
        delete("/shopping-lists/$listId/entries/$entryId", token)

    /** Matches the list's entries again against the store's products, e.g. after an offer is added. */
    suspend fun enrichEntries(token: String, storeId: Long, listId: Long): List<EntryMatchesRecord> =
        post("/shopping-lists/$listId/enrich", token, EnrichEntriesRequest(storeId))

    /**
     * Each entry's match list is capped at five candidates.
     */
    suspend fun matches(token: String, listId: Long): List<EntryMatchesRecord> =
        get("/shopping-lists/$listId/matches?limit_per_entry=5", token)

    /**
     * prefer_list_id is appended only when a preferred list is given.
     */
    suspend fun listBundle(token: String, storeId: Long, preferListId: Long? = null): ShoppingListBundleRecord {
        val preferred = preferListId?.let { "&prefer_list_id=$it" } ?: ""
        return get("/shopping-lists/bundle?store_id=$storeId&limit_per_entry=5$preferred", token)
    }

    /**
     * The body is chosen from the arguments: entries, start point and appendRouteId give an
     * incremental rebuild; entries and appendRouteId without a start give a partial build; entries
     * without appendRouteId throw; no entries with a start point give a rebuild; otherwise a plain
     * build. With no entries, appendRouteId is ignored.
     */
    suspend fun buildRoute(
        token: String,
        listId: Long,
        floor: String,
        startPoint: StoreMapPoint? = null,
        entryIds: List<Long> = emptyList(),
        appendRouteId: Long? = null
    ): ShoppingRouteRecord =
        if (entryIds.isNotEmpty() && startPoint != null && appendRouteId != null) {
            post(
                "/shopping-lists/$listId/routes",
                token,
                IncrementalRebuildRouteRequest(floor, startPoint, entryIds, appendRouteId)
            )
        } else if (entryIds.isNotEmpty() && appendRouteId != null) {
            post(
                "/shopping-lists/$listId/routes",
                token,
                PartialBuildRouteRequest(floor, entryIds, appendRouteId)
            )
        } else if (entryIds.isNotEmpty()) {
            // This throws IllegalStateException before any request is sent.
            error("appendRouteId is required for an incremental route")
        } else if (startPoint != null) {
            post("/shopping-lists/$listId/routes", token, RebuildRouteRequest(floor, startPoint))
        } else {
            post("/shopping-lists/$listId/routes", token, BuildRouteRequest(floor))
        }

    /**
     * A repeat trip sends the same floor-only body as a plain route build, with an optional
     * idempotency key.
     */
    suspend fun repeatTrip(token: String, listId: Long, floor: String, idempotencyKey: String?): RepeatTripRecord =
        post("/shopping-lists/$listId/repeat-trip", token, BuildRouteRequest(floor), idempotencyKey)

    suspend fun activeRoute(token: String, listId: Long): ShoppingRouteRecord =
        get("/shopping-lists/$listId/route", token)

    suspend fun routeAdvertisements(token: String, routeId: Long): RouteAdvertisementsRecord =
        get("/routes/$routeId/ads", token)

    suspend fun recordRouteAdvertisementEvent(
        token: String,
        routeId: Long,
        advertisementId: Long,
        eventType: String
    ) {
        // The type arguments are explicit because the result is thrown away, but the reply must
        // still decode as AdvertisementEventResult or the call throws.
        post<AdvertisementEventResult, AdvertisementEventRequest>(
            "/routes/$routeId/ads/$advertisementId/events",
            token,
            AdvertisementEventRequest(eventType)
        )
    }

    /**
     * Changing a stop's status returns the whole updated route.
     */
    suspend fun updateStop(
        token: String,
        routeId: Long,
        stopId: Long,
        status: String,
        idempotencyKey: String? = null
    ): ShoppingRouteRecord =
        patch("/routes/$routeId/stops/$stopId", token, UpdateStopRequest(status), idempotencyKey)

    /**
     * Only open hunts are requested, at most 50 starting from the first, and token may be null.
     */
    suspend fun hunts(storeId: Long, token: String?): List<HuntRecord> =
        get("/hunts?store_id=$storeId&status=open&limit=50&offset=0", token)

    suspend fun mySightings(token: String, limit: Int = 50, offset: Int = 0, huntId: Long? = null): List<ItemRecord> {
        // The hunt filter is added to the query only when huntId is given.
        val hunt = huntId?.let { "&hunt_id=$it" }.orEmpty()
        return get("/me/sightings?limit=$limit&offset=$offset$hunt", token)
    }

    suspend fun claimHunt(token: String, huntId: Long) {
        // The ClaimResult reply is decoded and then discarded, so a reply that does not decode as
        // ClaimResult still throws.
        post<ClaimResult, EmptyRequest>("/hunts/$huntId/claims", token, EmptyRequest)
    }

    suspend fun unclaimHunt(token: String, huntId: Long) {
        // Drops the caller's own claim; no reply body is decoded.
        delete("/hunts/$huntId/claims/me", token)
    }

    /** Claims the Hunt when claimed is true, and drops the claim otherwise. */
    suspend fun setHuntClaimed(token: String, huntId: Long, claimed: Boolean) {
        if (claimed) claimHunt(token, huntId) else unclaimHunt(token, huntId)
    }

    /** Asks for a Hunt for the open entry with this text; the server adds the entry if needed. */
    suspend fun requestHunt(token: String, listId: Long, queryText: String): EntryHuntStatusRecord =
        post("/shopping-lists/$listId/hunt-requests", token, EntryHuntRequest(queryText))

    suspend fun entryHuntStatus(token: String, listId: Long, queryText: String): EntryHuntStatusRecord =
        get("/shopping-lists/$listId/hunt-requests?query_text=${URLEncoder.encode(queryText, "UTF-8")}", token)

    /**
     * Polls [entryHuntStatus] until the Hunt exists; null when it is still missing after
     * [HUNT_READY_ATTEMPTS] polls [HUNT_READY_POLL_MS] apart.
     */
    suspend fun waitForEntryHuntReady(token: String, listId: Long, queryText: String): HuntRecord? {
        // Each attempt waits first, so the first check happens a second after the call and the
        // loop spends at least five seconds before giving up; errors from entryHuntStatus
        // propagate and end the wait.
        repeat(HUNT_READY_ATTEMPTS) {
            delay(HUNT_READY_POLL_MS)
            // The return leaves waitForEntryHuntReady itself, which works because repeat is
            // inline.
            entryHuntStatus(token, listId, queryText).hunt?.let { return it }
        }
        return null
    }

    /**
     * The hunt is created from the default CreateHuntRequest values.
     */
    suspend fun createHunt(token: String, listId: Long, entryId: Long): HuntRecord =
        post(
            "/shopping-lists/$listId/entries/$entryId/hunts",
            token,
            CreateHuntRequest()
        )

    suspend fun hunt(token: String?, huntId: Long): HuntRecord =
        get("/hunts/$huntId", token)

    suspend fun huntSubmissions(token: String, huntId: Long): List<HuntSubmissionRecord> =
        get("/hunts/$huntId/submissions", token)

    suspend fun submitHuntSighting(token: String, huntId: Long, sightingId: Long): HuntSubmissionRecord =
        post(
            "/hunts/$huntId/submissions",
            token,
            SubmitHuntSightingRequest(sightingId)
        )

    suspend fun acceptHuntSubmission(token: String, huntId: Long, submissionId: Long): HuntSubmissionRecord =
        post(
            "/hunts/$huntId/submissions/$submissionId/accept",
            token,
            EmptyRequest
        )

    suspend fun rejectHuntSubmission(
        token: String,
        huntId: Long,
        submissionId: Long,
        reason: String
    ): HuntSubmissionRecord =
        post(
            "/hunts/$huntId/submissions/$submissionId/reject",
            token,
            RejectHuntSubmissionRequest(reason)
        )

    suspend fun cancelHunt(token: String, huntId: Long): HuntRecord =
        post(
            "/hunts/$huntId/cancel",
            token,
            EmptyRequest
        )

    /**
     * limit and offset are always sent, so the path always carries a "?"; unread goes as "true" or
     * "false", and a blank eventType is dropped.
     */
    suspend fun notifications(
        token: String,
        limit: Int = 50,
        offset: Int = 0,
        unread: Boolean? = null,
        eventType: String? = null,
        storeId: Long? = null
    ): List<NotificationRecord> {
        val params = buildList {
            add("limit=$limit")
            add("offset=$offset")
            unread?.let { add("unread=$it") }
            eventType?.takeIf { it.isNotBlank() }?.let {
                add("event_type=${URLEncoder.encode(it, "UTF-8")}")
            }
            storeId?.let { add("store_id=$it") }
        }
        return get("/notifications?${params.joinToString("&")}", token)
    }

    suspend fun notification(token: String, notificationId: Long): NotificationRecord =
        get("/notifications/$notificationId", token)

    suspend fun markNotification(token: String, notificationId: Long, read: Boolean): NotificationRecord =
        patch(
            "/notifications/$notificationId",
            token,
            MarkNotificationRequest(read)
        )

    /**
     * A null mapNodeId is sent as an empty string, while null coordinates are sent as JSON null.
     */
    suspend fun confirmPlacement(
        token: String?,
        placementId: Long,
        present: Boolean,
        mapX: Double? = null,
        mapY: Double? = null,
        mapNodeId: String? = null
    ): PlacementConfirmationRecord =
        post(
            "/placements/$placementId/confirmations",
            token,
            ConfirmPlacementRequest(present, mapX, mapY, mapNodeId ?: "")
        )

    /**
     * The functions are inline with reified T so that execute can decode the reply into the
     * caller's return type.
     */
    private suspend inline fun <reified T> get(path: String, token: String?): T =
        execute(bearer(Request.Builder().url(baseUrl + path), token).get().build())

    /**
     * The body is serialized with the class's Json settings as UTF-8 JSON.
     */
    private suspend inline fun <reified T, reified B> post(
        path: String,
        token: String?,
        body: B,
        idempotencyKey: String? = null
    ): T =
        execute(
            bearer(Request.Builder().url(baseUrl + path), token)
                .apply { if (!idempotencyKey.isNullOrBlank()) header("Idempotency-Key", idempotencyKey) }
                .post(json.encodeToString(body).toRequestBody(jsonMedia))
                .build()
        )

    /**
     * Builds the request the same way as post, but with the PATCH method.
     */
    private suspend inline fun <reified T, reified B> patch(
        path: String,
        token: String?,
        body: B,
        idempotencyKey: String? = null
    ): T =
        execute(
            bearer(Request.Builder().url(baseUrl + path), token)
                .apply { if (!idempotencyKey.isNullOrBlank()) header("Idempotency-Key", idempotencyKey) }
                .patch(json.encodeToString(body).toRequestBody(jsonMedia))
                .build()
        )

    /**
     * A successful DELETE reply body is read and ignored.
     */
    private suspend fun delete(path: String, token: String?) {
        executeUnit(bearer(Request.Builder().url(baseUrl + path), token).delete().build())
    }

    /**
     * The blocking OkHttp execute runs on the IO dispatcher; use closes the response after the
     * body is read in full, a missing body becomes an empty string, and a successful empty body
     * fails JSON decoding and throws.
     */
    private suspend inline fun <reified T> execute(request: Request): T = withContext(Dispatchers.IO) {
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw responseException(body, response.code)
            json.decodeFromString<T>(body)
        }
    }

    /**
     * Checks the status like execute but returns Unit without decoding.
     */
    private suspend fun executeUnit(request: Request) = withContext(Dispatchers.IO) {
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw responseException(body, response.code)
        }
    }

    // Falls back to a generic HTTP message when the error body is not a WorkflowApiError.
    internal fun responseException(body: String, status: Int): ApiException {
        // Any body that fails to parse as WorkflowApiError, such as HTML or an empty string,
        // leaves error null.
        val error = runCatching { json.decodeFromString<WorkflowApiError>(body) }.getOrNull()
        // Only a 401 with the code login_required becomes LoginRequiredException; a 401 with any
        // other code, or a 404 with body "oops", becomes a plain ApiException, the latter with
        // message "HTTP 404", no code and status 404.
        if (status == 401 && error?.code == "login_required") {
            return LoginRequiredException()
        }
        return ApiException(
            error?.error ?: "HTTP $status",
            error?.code,
            status
        )
    }

    private fun bearer(builder: Request.Builder, token: String?): Request.Builder {
        // A null or blank token adds no header, which lets the same helpers serve both public and
        // signed-in calls.
        if (!token.isNullOrBlank()) builder.header("Authorization", "Bearer $token")
        return builder
    }

    private companion object {
        const val HUNT_READY_ATTEMPTS = 5
        const val HUNT_READY_POLL_MS = 1_000L
    }
}

/**
 * An entry counts as on the route when a stop points at it or the route lists it as unresolved.
 */
internal fun ShoppingRouteRecord.representsEntry(entryId: Long): Boolean = stops.any { it.shoppingListEntryId == entryId } ||
    unresolvedEntryIds.contains(entryId)

/**
 * Keeps entries that are not completed, on partial routes only those with ids above entryCutoffId,
 * and drops those the route already represents, in list order; open entries 4, 7 and 9 on a
 * partial route with cutoff 5 and a stop for 7 give [9].
 */
internal fun ShoppingListRecord.pendingEntryIdsMissingFrom(route: ShoppingRouteRecord): List<Long> = entries
    .asSequence()
    .filter { it.completedAt == null }
    .filter { !route.partial || it.id > route.entryCutoffId }
    .map { it.id }
    .filterNot(route::representsEntry)
    .toList()

// Prefers the stop with the given id; otherwise the most recently updated one, ties broken by position.
private fun newestPick(picked: List<RouteStopRecord>, preferredStopId: Long?): RouteStopRecord? =
    picked.firstOrNull { preferredStopId != null && it.id == preferredStopId }
        ?: picked.maxWithOrNull(
            compareBy<RouteStopRecord> { stop ->
                runCatching { Instant.parse(stop.updatedAt) }.getOrElse { Instant.EPOCH }
            }.thenBy(RouteStopRecord::position),
        )

/**
 * preferredStopId only counts when it names a picked stop; otherwise the newest picked stop wins,
 * and an unparseable updatedAt counts as EPOCH, so it loses to any stop with a valid timestamp.
 */
internal fun ShoppingRouteRecord.lastCheckedStop(preferredStopId: Long? = null): RouteStopRecord? =
    newestPick(stops.filter { it.status == "picked" }, preferredStopId)

internal fun ShoppingRouteRecord.replanStartPoint(preferredStopId: Long? = null): StoreMapPoint? {
    val lastPick = newestPick(
        stops.filter { it.status == "picked" && it.mapPoint != null },
        preferredStopId,
    )
    // Falls back to the route's own start point, which may be null, when no picked stop has a map
    // point.
    return lastPick?.mapPoint ?: startPoint
}

internal fun ShoppingRouteRecord.incrementalReplanEntryIds(
    addedEntryIds: Collection<Long>,
    preferredStopId: Long? = null,
): List<Long> {
    // With nothing picked the cutoff is -1, so any pending stop at position 0 or above is
    // included.
    val lastCheckedPosition = lastCheckedStop(preferredStopId)?.position ?: -1
    val entryIds = mutableListOf<Long>()
    // Pending stops after the last checked stop come first in route order; with a stop picked at
    // position 2 and pending stops at 1, 3 and 5 for entries 11, 13 and 15, adding [15, 20] gives
    // [13, 15, 20].
    entryIds += stops
        .asSequence()
        .filter { it.status == "pending" && it.position > lastCheckedPosition }
        .sortedBy(RouteStopRecord::position)
        .map(RouteStopRecord::shoppingListEntryId)
        .toList()
    if (partial) {
        // A null segmentEntryIds matches nothing, so no unresolved entries are carried over.
        val representedEntryIds = segmentEntryIds.orEmpty()
        entryIds += unresolvedEntryIds.filter { it in representedEntryIds }
    }
    entryIds += addedEntryIds
    // distinct keeps the first occurrence, so an added entry already pending stays in its route
    // position.
    return entryIds.distinct()
}
