/*
 * Keeps a bounded queue of mapping events as one JSON list on disk, and every public method is
 * synchronized on the instance. Each change reads the whole file, edits the list and writes it
 * back. Callers append events, take a batch from nextBatch and, once it is handled, pass its event
 * ids to remove. Writes go to a temporary file that is then moved over the queue file.
 */
package com.torvarix.app.mapping

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class MappingEventQueue(
    filesDir: File,
    private val capacity: Int = DEFAULT_CAPACITY,
) {
    private val directory = File(filesDir, "mapping_observability")
    private val queueFile = File(directory, "events.json")
    private val json = Json { ignoreUnknownKeys = true }

    init {
        require(capacity > 0) { "Mapping event queue capacity must be positive." }
    }

    @Synchronized
    fun append(item: QueuedMappingEvent) {
        val items = readMutable()
        // Duplicates are matched by event id, so appending an event that is already queued leaves
        // the file untouched.
        if (items.any { it.event.eventId == item.event.eventId }) return
        if (items.size >= capacity) {
            // An incoming error evicts the oldest non-error event if there is one; otherwise the oldest event goes.
            val dropIndex = if (item.telemetryClass == ERROR_CLASS) {
                // Example: at capacity 3 holding [error, other, error], an incoming error drops
                // index 1; if all three were errors, index 0 goes.
                items.indexOfFirst { it.telemetryClass != ERROR_CLASS }.takeIf { it >= 0 } ?: 0
            } else {
                0
            }
            items.removeAt(dropIndex)
        }
        items.add(item)
        write(items)
    }

    @Synchronized
    fun nextBatch(maxSize: Int): List<QueuedMappingEvent> {
        if (maxSize <= 0) return emptyList()
        val items = readMutable()
        // A batch holds only events sharing the oldest event's store, survey and capture method,
        // in queue order, so events from other groups wait until the leader's group is removed.
        val leader = items.firstOrNull() ?: return emptyList()
        return items
            .asSequence()
            .filter {
                it.storeId == leader.storeId &&
                    it.surveyId == leader.surveyId &&
                    it.captureMethod == leader.captureMethod
            }
            .take(maxSize)
            .toList()
    }

    @Synchronized
    fun remove(eventIds: Set<String>) {
        if (eventIds.isEmpty()) return
        write(readMutable().filterNot { eventIds.contains(it.event.eventId) }.toMutableList())
    }

    @Synchronized
    fun clear() {
        if (queueFile.exists()) queueFile.delete()
    }

    @Synchronized
    fun snapshot(): List<QueuedMappingEvent> = readMutable().toList()

    private fun readMutable(): MutableList<QueuedMappingEvent> {
        if (!queueFile.isFile) return mutableListOf()
        // An unreadable or malformed file yields an empty list, which the next write replaces. A
        // stored list longer than capacity keeps only its newest entries.
        return runCatching {
            json.decodeFromString(
                ListSerializer(QueuedMappingEvent.serializer()),
                queueFile.readText(Charsets.UTF_8),
            ).takeLast(capacity).toMutableList()
        }.getOrDefault(mutableListOf())
    }

    private fun write(items: List<QueuedMappingEvent>) {
        directory.mkdirs()
        // An empty queue is stored as no file, which readMutable also reads as empty.
        if (items.isEmpty()) {
            queueFile.delete()
            return
        }
        val tempFile = File(directory, "${queueFile.name}.tmp")
        tempFile.writeText(
            json.encodeToString(
                ListSerializer(QueuedMappingEvent.serializer()),
                items,
            ),
            Charsets.UTF_8,
        )
        try {
            Files.move(
                tempFile.toPath(),
                queueFile.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (_: Throwable) {
            // Fall back to a plain replace where atomic moves are unsupported.
            Files.move(
                tempFile.toPath(),
                queueFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
            )
        }
    }

    private companion object {
        const val DEFAULT_CAPACITY = 500
        const val ERROR_CLASS = "errors"
    }
}
