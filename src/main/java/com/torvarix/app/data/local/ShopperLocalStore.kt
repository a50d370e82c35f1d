/*
 * Keeps one shopping snapshot per user (active list and route) in a Room database and layers
 * queued offline mutations over it. Every write ends in persistWithOverlays, which replays the
 * stored overlay mutations in creation order on a base list and route, then saves the result as
 * JSON plus one row per route stop. The enqueue methods check the current snapshot, record a
 * pending mutation with the values needed to undo it, and re-persist, all in one transaction. The
 * ShopperOutboxStorage overrides let a sync worker claim, retry, acknowledge or reject those
 * mutations: acknowledgement makes server data the new base, and rejection rolls the entity back.
 * Readers observe a LocalShopperSnapshot that merges per-stop statuses and counts pending and
 * failed syncs.
 */
package com.torvarix.app.data.local

import android.content.Context
import androidx.room.withTransaction
import com.torvarix.app.data.ShoppingListRecord
import com.torvarix.app.data.ShoppingRouteRecord
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.util.UUID

/**
 * The injected nowMs clock supplies every timestamp written here: snapshot and stop rows, mutation
 * creation times, and claim, retry and authentication marks.
 */
class ShopperLocalStore internal constructor(
    private val database: ShopperDatabase,
    private val nowMs: () -> Long = { System.currentTimeMillis() }
) : ShopperOutboxStorage {
    internal val dao = database.shopperDao()
    // ignoreUnknownKeys lets older stored JSON with extra fields still decode, and encodeDefaults
    // with explicitNulls writes every property, including nulls.
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = true
    }

    // Uses the default wall clock.
    constructor(context: Context) : this(ShopperDatabase.get(context))

    // Emits null while the user has no stored snapshot row, and otherwise emits a model rebuilt by
    // toModel on each database change.
    fun observe(userId: Long): Flow<LocalShopperSnapshot?> = dao
        .observeSnapshot(userId)
        .map { stored -> stored?.toModel() }

    // Replaces both base values, but pending overlays are replayed on top, so local changes that
    // have not synced yet survive a server refresh.
    suspend fun replace(
        userId: Long,
        activeList: ShoppingListRecord?,
        route: ShoppingRouteRecord?
    ) {
        database.withTransaction {
            persistWithOverlays(userId, activeList, route)
        }
    }

    // The route read back already has earlier overlays applied, and persistWithOverlays replays
    // them on it again.
    suspend fun replaceList(userId: Long, activeList: ShoppingListRecord?) {
        database.withTransaction {
            val current = currentModels(userId)
            persistWithOverlays(userId, activeList, current.route)
        }
    }

    suspend fun replaceRoute(userId: Long, route: ShoppingRouteRecord?) {
        database.withTransaction {
            val current = currentModels(userId)
            persistWithOverlays(userId, current.list, route)
        }
    }

    // Throws IllegalArgumentException when there is no list, the list id differs, or the entry is
    // gone. The transaction then undoes everything, so no mutation is left behind.
    suspend fun enqueueEntryCompletion(
        userId: Long,
        listId: Long,
        entryId: Long,
        completed: Boolean,
        mutationId: String = UUID.randomUUID().toString()
    ): String = database.withTransaction {
        val current = currentModels(userId)
        val list = current.list ?: throw IllegalArgumentException("No local shopping list to update")
        require(list.id == listId) { "Shopping list changed before the update" }
        val entry = list.entries.firstOrNull { it.id == entryId }
            ?: throw IllegalArgumentException("Shopping-list entry is no longer available")

        val createdAtMs = nextMutationTimestamp(userId)
        val entityKey = entryEntityKey(entryId)
        // Runs before the insert, so it acts only on mutations already stored for this entity key
        // and never on the new one.
        dao.supersedeMutations(userId, entityKey)
        dao.insertMutation(
            ShopperMutationEntity(
                mutationId = mutationId,
                userId = userId,
                kind = "entry_completion",
                entityKey = entityKey,
                listId = listId,
                entryId = entryId,
                targetValue = completed.toString(),
                previousEntryCompleted = entry.completedAt != null,
                previousCompletedAt = entry.completedAt,
                state = "pending",
                createdAtMs = createdAtMs
            )
        )
        // The list passed here is the stored one. The new mutation is inserted first, so the
        // overlay query inside persistWithOverlays already includes it.
        persistWithOverlays(userId, list, current.route)
        mutationId
    }

    // A stop with no linked entry records entryId 0 and previousEntryCompleted false. A linked
    // stop captures that entry's current completion, so a rejection can restore both the stop and
    // the entry.
    suspend fun enqueueRouteStopStatus(
        userId: Long,
        routeId: Long,
        stopId: Long,
        status: String,
        mutationId: String = UUID.randomUUID().toString()
    ): String = database.withTransaction {
        val current = currentModels(userId)
        val route = current.route ?: throw IllegalArgumentException("No current route to update")
        require(route.id == routeId) { "Route changed before the update" }
        val stop = route.stops.firstOrNull { it.id == stopId }
            ?: throw IllegalArgumentException("Route stop is no longer available")

        val createdAtMs = nextMutationTimestamp(userId)
        val entityKey = routeStopEntityKey(routeId, stopId)
        dao.supersedeMutations(userId, entityKey)
        dao.insertMutation(
            ShopperMutationEntity(
                mutationId = mutationId,
                userId = userId,
                kind = "route_stop_status",
                entityKey = entityKey,
                listId = route.shoppingListId,
                routeId = routeId,
                stopId = stopId,
                entryId = stop.shoppingListEntryId ?: 0L,
                targetValue = status,
                previousEntryCompleted = stop.shoppingListEntryId?.let { entryId ->
                    current.list?.entries?.firstOrNull { it.id == entryId }?.completedAt != null
                } ?: false,
                previousCompletedAt = stop.shoppingListEntryId?.let { entryId ->
                    current.list?.entries?.firstOrNull { it.id == entryId }?.completedAt
                },
                previousStopStatus = stop.status,
                state = "pending",
                createdAtMs = createdAtMs
            )
        )
        persistWithOverlays(userId, current.list, route)
        mutationId
    }

    // Allowed only when the stored route belongs to the stored list, has status "completed", and
    // the list has entries. A blank floor such as "  " falls back to the route's own floor.
    suspend fun enqueueRepeatTrip(
        userId: Long,
        listId: Long,
        routeId: Long,
        floor: String,
        mutationId: String = UUID.randomUUID().toString()
    ): String = database.withTransaction {
        val current = currentModels(userId)
        val list = current.list ?: throw IllegalArgumentException("No local shopping list to repeat")
        val route = current.route ?: throw IllegalArgumentException("No completed route to repeat")
        require(list.id == listId && route.shoppingListId == listId) { "Shopping list changed before the new trip started" }
        require(route.id == routeId && route.status == "completed") {
            "Finish the current route before shopping this list again"
        }
        require(list.entries.isNotEmpty()) { "Shopping list is empty" }

        val createdAtMs = nextMutationTimestamp(userId)
        val entityKey = repeatTripEntityKey(listId)
        dao.supersedeMutations(userId, entityKey)
        dao.insertMutation(
            ShopperMutationEntity(
                mutationId = mutationId,
                userId = userId,
                kind = "repeat_trip",
                entityKey = entityKey,
                listId = listId,
                routeId = routeId,
                entryId = 0L,
                targetValue = floor.ifBlank { route.floor },
                state = "pending",
                createdAtMs = createdAtMs
            )
        )
        // A repeat trip does not change the snapshot locally; while pending it only shows as
        // repeatTripPending.
        persistWithOverlays(userId, list, route)
        mutationId
    }

    // A null mutationId gets a fresh random UUID before delegating to enqueueEntryCompletion.
    suspend fun updateEntryCompletion(
        userId: Long,
        listId: Long,
        entryId: Long,
        completed: Boolean,
        mutationId: String?
    ): String = enqueueEntryCompletion(userId, listId, entryId, completed, mutationId ?: UUID.randomUUID().toString())

    // Runs writeRouteStopStatus inside one transaction and returns its result.
    suspend fun updateStopStatus(
        userId: Long,
        shoppingListId: Long,
        routeId: Long,
        stopId: Long,
        status: String,
        mutationId: String = UUID.randomUUID().toString()
    ): String = database.withTransaction {
        writeRouteStopStatus(status, userId, routeId, stopId, mutationId)
    }

    override suspend fun recoverInFlight(userId: Long) {
        dao.recoverInFlightMutations(userId)
    }

    suspend fun resumeAuthenticationRequired(userId: Long) {
        dao.resumeAuthenticationRequiredMutations(userId)
    }

    suspend fun clearRejectedMutations(userId: Long) {
        dao.deleteRejectedMutations(userId)
    }

    override suspend fun markAllAuthenticationRequired(userId: Long, error: String) {
        dao.markAllAuthenticationRequired(userId, error)
    }

    override suspend fun claimNext(userId: Long): ShopperMutationEntity? = dao
        .claimNextMutation(userId, nowMs())

    // Passes the current clock time along with the error so the DAO can stamp the mutation row.
    override suspend fun markRetryable(mutation: ShopperMutationEntity, error: String) {
        dao.markRetryable(mutation.mutationId, nowMs(), error)
    }

    override suspend fun markAuthenticationRequired(mutation: ShopperMutationEntity, error: String) {
        dao.markAuthenticationRequired(mutation.mutationId, nowMs(), error)
    }

    // The mutation is deleted first, so the overlay replay below no longer includes it. A full
    // list from the server wins. If only an entry came back, that entry is swapped into the stored
    // list. Otherwise the stored list is kept. The route likewise falls back to the stored one.
    override suspend fun acknowledge(
        mutation: ShopperMutationEntity,
        response: ShopperMutationRemoteResponse
    ) {
        database.withTransaction {
            dao.deleteMutation(mutation.mutationId)
            val current = currentModels(mutation.userId)
            val list = when {
                response.list != null -> response.list
                response.entry != null -> current.list?.replaceEntry(response.entry)
                else -> current.list
            } ?: current.list
            val route = response.route ?: current.route
            persistWithOverlays(mutation.userId, list, route)
            // Runs after the new snapshot is saved, within the same transaction.
            dao.deleteSupersededMutations(mutation.userId)
        }
    }

    // The rejected mark comes first, so the overlay query below sees the mutation's new state.
    override suspend fun reject(mutation: ShopperMutationEntity, error: String) {
        database.withTransaction {
            dao.markRejected(mutation.mutationId, nowMs(), error)
            var rolledBack = currentModels(mutation.userId)
            // Roll back only when no other overlay still targets the same entity.
            val stillOverlaid = dao.overlayMutations(mutation.userId)
                .any { it.entityKey == mutation.entityKey }
            // For example, if another overlay still targets "entry:5", the entry keeps the value
            // that overlay sets and nothing is undone.
            if (!stillOverlaid) rolledBack = rollback(rolledBack, mutation)
            persistWithOverlays(mutation.userId, rolledBack.list, rolledBack.route)
            dao.deleteSupersededMutations(mutation.userId)
        }
    }

    suspend fun clearUser(userId: Long) {
        dao.clearUser(userId)
    }

    // The base values are what the server or caller last supplied. The result stored is that base
    // with every overlay mutation replayed on top.
    internal suspend fun persistWithOverlays(
        userId: Long,
        baseList: ShoppingListRecord?,
        baseRoute: ShoppingRouteRecord?
    ) {
        val overlays = dao.overlayMutations(userId)
        val (list, route) = applyMutations(SnapshotModels(baseList, baseRoute), overlays)
        persist(userId, list, route)
    }

    private suspend fun persist(
        userId: Long,
        list: ShoppingListRecord?,
        route: ShoppingRouteRecord?
    ) {
        // A single timestamp is shared by the snapshot row and all of its stop rows.
        val timestamp = nowMs()
        val snapshot = ShopperSnapshotEntity(
            userId = userId,
            activeListJson = list?.let(json::encodeToString),
            routeJson = route?.let(json::encodeToString),
            updatedAtMs = timestamp
        )
        // The lambda runs only when route is non-null, because a null route yields an empty stop
        // list.
        val stops = route?.stops.orEmpty().map { stop ->
            RouteStopStateEntity(
                userId = userId,
                routeId = route!!.id,
                stopId = stop.id,
                shoppingListEntryId = stop.shoppingListEntryId,
                position = stop.position,
                status = stop.status,
                updatedAtMs = timestamp
            )
        }
        dao.replaceSnapshot(snapshot, stops)
    }

    // A missing row or JSON that fails to decode gives null for that field rather than an
    // exception.
    internal suspend fun currentModels(userId: Long): SnapshotModels {
        val stored = dao.snapshot(userId)
        return SnapshotModels(
            list = stored?.activeListJson?.let(::decode),
            route = stored?.routeJson?.let(::decode)
        )
    }

    // Keeps mutation creation times strictly increasing per user.
    internal suspend fun nextMutationTimestamp(userId: Long): Long {
        val wallClock = nowMs()
        val latest = dao.latestMutationCreatedAt(userId) ?: Long.MIN_VALUE
        // For example, with the wall clock at 1000 and the latest stored value at 1000, the result
        // is 1001. When no mutation exists, MIN_VALUE + 1 loses to the wall clock.
        return maxOf(wallClock, latest + 1L)
    }

    // Sorting by creation time, then by mutationId to break ties, gives a fixed replay order in
    // which later mutations override earlier ones on the same entity.
    private fun applyMutations(
        initial: SnapshotModels,
        mutations: List<ShopperMutationEntity>
    ): SnapshotModels = mutations
        .filter { it.state in ShopperMutationState.overlays }
        .sortedWith(compareBy<ShopperMutationEntity> { it.createdAtMs }.thenBy { it.mutationId })
        .fold(initial) { current, mutation -> applyMutation(current, mutation) }

    // toBooleanStrict throws on any value other than "true" or "false". The repeat_trip kind and
    // unknown kinds leave the models unchanged.
    private fun applyMutation(
        current: SnapshotModels,
        mutation: ShopperMutationEntity
    ): SnapshotModels = when (mutation.kind) {
        "entry_completion" -> current.copy(
            list = current.list?.replaceEntryCompletion(
                mutation.entryId,
                mutation.targetValue.toBooleanStrict()
            )
        )

        "route_stop_status" -> {
            val route = current.route?.replaceStopStatus(
                requireNotNull(mutation.stopId),
                mutation.targetValue
            )
            // A picked stop marks its linked entry completed, while pending or skipped clears it.
            // Any other status leaves the list as it was.
            val list = when (mutation.targetValue) {
                "picked" -> current.list?.replaceEntryCompletion(mutation.entryId, true)
                "pending", "skipped" -> current.list?.replaceEntryCompletion(mutation.entryId, false)
                else -> current.list
            }
            SnapshotModels(list = list, route = route)
        }

        "repeat_trip" -> current

        else -> current
    }

    // Restores the entry's previous completion. An entry that was completed but has no recorded
    // time gets the "synced" marker. The stop status is restored only for route_stop_status
    // mutations, and requireNotNull throws if the stop id or previous status is absent.
    private fun rollback(
        current: SnapshotModels,
        mutation: ShopperMutationEntity
    ): SnapshotModels {
        val list = current.list?.replaceEntry(mutation.entryId) { entry ->
            entry.copy(
                completedAt = if (mutation.previousEntryCompleted) {
                    mutation.previousCompletedAt ?: "synced"
                } else {
                    null
                }
            )
        }
        val route = if (mutation.kind == "route_stop_status") {
            current.route?.replaceStopStatus(
                requireNotNull(mutation.stopId),
                requireNotNull(mutation.previousStopStatus)
            )
        } else {
            current.route
        }
        return SnapshotModels(list, route)
    }

    // Statuses from the stop rows override those inside the route JSON, and stops without a row
    // keep their JSON status. Issues are ordered by creation time, with a default message when no
    // error was stored.
    internal fun ShopperSnapshotWithStops.toModel(): LocalShopperSnapshot {
        val list: ShoppingListRecord? = snapshot.activeListJson?.let(::decode)
        val storedRoute: ShoppingRouteRecord? = snapshot.routeJson?.let(::decode)
        val statusesByStopId = routeStops.associateBy { it.stopId }
        val route = storedRoute?.let { stored ->
            val updatedStops = stored.stops.map { stop ->
                statusesByStopId[stop.id]?.let { stop.copy(status = it.status) } ?: stop
            }
            stored.copy(stops = updatedStops)
        }
        val overlays = mutations.filter { it.state in ShopperMutationState.overlays }
        val visibleIssues = mutations.filter {
            it.state == "authentication_required" ||
                it.state == "rejected"
        }
            .sortedBy { it.createdAtMs }
            .map { mutation ->
                LocalSyncIssue(
                    mutationId = mutation.mutationId,
                    authenticationRequired = mutation.state == "authentication_required",
                    message = mutation.lastError ?: "Shopping progress could not sync."
                )
            }
        return LocalShopperSnapshot(
            activeList = list,
            route = route,
            pendingSyncCount = overlays.size,
            repeatTripPending = overlays.any { it.kind == "repeat_trip" },
            syncIssues = visibleIssues
        )
    }

    // Any decoding exception becomes null, so a corrupt column reads the same as an empty one.
    private inline fun <reified T> decode(value: String): T? = runCatching {
        json.decodeFromString<T>(value)
    }.getOrNull()

    // Holds the decoded list and route as one value, so the fold and rollback can copy or replace
    // them together.
    internal data class SnapshotModels(
        val list: ShoppingListRecord?,
        val route: ShoppingRouteRecord?
    )

    companion object {
        private const val SyncedCompletion = "synced"

        // These keys group mutations by the entity they touch, for superseding and for the
        // rollback check. For example, route 3, stop 9 gives "route:3:stop:9".
        fun entryEntityKey(entryId: Long): String = "entry:$entryId"

        fun routeStopEntityKey(routeId: Long, stopId: Long): String = "route:$routeId:stop:$stopId"

        fun repeatTripEntityKey(listId: Long): String = "list:$listId:repeat-trip"
    }
}
