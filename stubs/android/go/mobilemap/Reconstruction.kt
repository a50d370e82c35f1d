// Stand-in for the Go core of the mobilemap package (not in this repository), which
// ShadowMobilemap calls for Mobilemap.reconstructFile. A plain reconstruction from the survey
// archive: the trajectory split into segments at gaps and tracking losses, nodes and edges along
// the walk, and depth frames back-projected into a 10 cm floor/fixture grid for the outlines.
package go.mobilemap

import com.torvarix.mobilemap.Mobilemap
import java.io.File
import java.io.IOException
import java.util.zip.ZipFile
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object Reconstruction {
    const val VERSION = "mobilemap/2"
    private const val SEGMENT_GAP_NS = 2_500_000_000L
    private const val NODE_SPACING_M = 1.5
    private const val CELL_M = 0.10
    private const val MAX_DEPTH_MM = 5_000
    private const val PIXEL_STEP = 2
    private const val FLOOR_BAND_M = 0.08
    private const val FIXTURE_MIN_M = 0.15
    private const val FIXTURE_MAX_M = 2.2
    private const val CONFIRMED_HITS = 6

    private class Pose(
        val ts: Long, val x: Double, val y: Double, val z: Double,
        val q: DoubleArray, val mapX: Double, val mapY: Double,
    )

    private class Node(val id: String, val x: Double, val y: Double, val kind: String, val label: String)

    fun reconstructFile(path: String): String {
        val entries = try {
            ZipFile(File(path)).use { zip ->
                zip.entries().asSequence().filterNot { it.isDirectory }
                    .associate { it.name to zip.getInputStream(it).use { input -> input.readBytes() } }
            }
        } catch (error: IOException) {
            throw IOException("Cannot read survey archive $path: ${error.message}", error)
        }
        val manifest = entries["manifest.json"]?.let { bytes ->
            runCatching { Json.parseToJsonElement(bytes.decodeToString()).jsonObject }.getOrNull()
        } ?: throw IllegalArgumentException("The survey archive has no readable manifest.json.")
        val surveyId = manifest.string("survey_id")?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("The survey manifest has no survey_id.")

        val poses = lines(entries["poses.jsonl"]).mapNotNull { line ->
            val ts = line.long("timestamp_ns") ?: return@mapNotNull null
            Pose(
                ts, line.double("x") ?: 0.0, line.double("y") ?: 0.0, line.double("z") ?: 0.0,
                doubleArrayOf(line.double("qx") ?: 0.0, line.double("qy") ?: 0.0, line.double("qz") ?: 0.0, line.double("qw") ?: 1.0),
                line.double("map_x_m") ?: 0.0, line.double("map_y_m") ?: 0.0,
            )
        }.sortedBy { it.ts }
        val events = lines(entries["events.jsonl"])
        val depthRecords = lines(entries["depth_index.jsonl"])

        // Segments: a new one after a pause of more than 2.5 s or a loss of tracking.
        val losses = events.filter { it.string("kind") == "tracking_state" && it.string("label")?.startsWith("TRACKING") != true }
            .mapNotNull { it.long("timestamp_ns") }.sorted()
        val segments = IntArray(poses.size)
        for (index in 1 until poses.size) {
            val gap = poses[index].ts - poses[index - 1].ts
            val lost = losses.any { it > poses[index - 1].ts && it <= poses[index].ts }
            segments[index] = segments[index - 1] + if (gap > SEGMENT_GAP_NS || lost) 1 else 0
        }
        val pieces = IntArray((segments.lastOrNull() ?: -1) + 1) { it }
        fun root(segment: Int): Int = if (pieces[segment] == segment) segment else root(pieces[segment]).also { pieces[segment] = it }

        // Nodes and edges, in time order: the operator's nodes where they were marked, and a path
        // node every 1.5 m in between; a new segment starts a new chain unless reconnected.
        val nodes = LinkedHashMap<String, Node>()
        val nodeSegment = HashMap<String, Int>()
        val edges = LinkedHashSet<Pair<String, String>>()
        val hasEntrance = events.any { it.string("node_id") == "n0" || it.string("kind") == "map_node:entrance" }
        val timeline = poses.indices.map { it.toLong() to poses[it].ts } +
            events.indices.filter { events[it].string("kind")?.let { k -> k.startsWith("map_node:") || k == "map_reconnect" } == true }
                .map { -1L - it to (events[it].long("timestamp_ns") ?: Long.MAX_VALUE) }
        var previous: String? = null
        var segment = 0
        var pathNodes = 0
        fun link(id: String) {
            previous?.takeIf { it != id }?.let { edges += it to id }
            previous = id
        }
        for ((item, _) in timeline.sortedWith(compareBy({ it.second }, { it.first < 0 }))) {
            if (item >= 0) {
                val pose = poses[item.toInt()]
                val poseSegment = segments[item.toInt()]
                if (poseSegment != segment) previous = null
                segment = poseSegment
                val last = previous?.let(nodes::get)
                val id = when {
                    item == 0L && !hasEntrance -> "n0"
                    last == null && item > 0L -> "p${++pathNodes}"
                    last != null && hypot(pose.mapX - last.x, pose.mapY - last.y) >= NODE_SPACING_M -> "p${++pathNodes}"
                    else -> null
                } ?: continue
                val kind = if (id == "n0") "entrance" else "intersection"
                nodes[id] = Node(id, pose.mapX, pose.mapY, kind, if (id == "n0") "Entrance" else "")
                nodeSegment[id] = segment
                link(id)
            } else {
                val event = events[(-1L - item).toInt()]
                val id = event.string("node_id") ?: continue
                if (event.string("kind") == "map_reconnect") {
                    val joined = nodeSegment[id] ?: continue
                    if (pieces.isNotEmpty()) pieces[root(segment)] = root(joined)
                    previous = id
                    continue
                }
                val x = event.double("map_x_m") ?: continue
                val y = event.double("map_y_m") ?: continue
                nodes[id] = Node(id, x, y, event.string("kind")!!.removePrefix("map_node:"), event.string("label").orEmpty())
                nodeSegment[id] = segment
                link(id)
            }
        }

        // Depth: back-project every depth frame that has its pose into map points with heights.
        val camera = manifest["camera"] as? JsonObject
        val points = mutableListOf<DoubleArray>()
        var framesUsed = 0
        val poseByTs = poses.associateBy { it.ts }
        if (camera != null) {
            val imageWidth = camera.double("image_width") ?: 0.0
            val imageHeight = camera.double("image_height") ?: 0.0
            for (record in depthRecords) {
                val pose = poseByTs[record.long("timestamp_ns")] ?: continue
                val bytes = record.string("file")?.let(entries::get) ?: continue
                val width = record.int("width") ?: continue
                val height = record.int("height") ?: continue
                val rowStride = record.int("row_stride") ?: (width * 2)
                val pixelStride = record.int("pixel_stride") ?: 2
                if (imageWidth <= 0.0 || imageHeight <= 0.0) continue
                framesUsed++
                val fx = (camera.double("fx") ?: continue) * width / imageWidth
                val fy = (camera.double("fy") ?: continue) * height / imageHeight
                val cx = (camera.double("cx") ?: continue) * width / imageWidth
                val cy = (camera.double("cy") ?: continue) * height / imageHeight
                for (v in 0 until height step PIXEL_STEP) for (u in 0 until width step PIXEL_STEP) {
                    val offset = v * rowStride + u * pixelStride
                    if (offset + 1 >= bytes.size) continue
                    val mm = (bytes[offset].toInt() and 0xff) or ((bytes[offset + 1].toInt() and 0xff) shl 8)
                    if (mm == 0 || mm > MAX_DEPTH_MM) continue
                    val z = mm / 1000.0
                    val world = rotate(pose.q, (u + 0.5 - cx) * z / fx, -(v + 0.5 - cy) * z / fy, -z)
                    points += doubleArrayOf(world[0] + pose.x, -(world[2] + pose.z), world[1] + pose.y)
                }
            }
        }

        // Floor height: a low percentile of the points, unless too few reach below the camera.
        val cameraHeight = poses.map { it.y }.average().takeIf { !it.isNaN() } ?: 0.0
        val heights = points.map { it[2] }.sorted()
        val low = heights.getOrNull(heights.size / 20)
        val floorY = if (heights.size >= 20 && low != null && low <= cameraHeight - 0.8) low else cameraHeight - 1.3
        val floorHits = HashMap<Long, Int>()
        val fixtureHits = HashMap<Long, Int>()
        for ((x, y, h) in points.map { Triple(it[0], it[1], it[2] - floorY) }) {
            val cell = cellKey(x, y)
            when {
                kotlin.math.abs(h) <= FLOOR_BAND_M -> floorHits.merge(cell, 1, Int::plus)
                h in FIXTURE_MIN_M..FIXTURE_MAX_M -> fixtureHits.merge(cell, 1, Int::plus)
            }
        }
        // A fixture is a group of neighbouring fixture cells; with few hits in all it is uncertain.
        val fixtures = components(fixtureHits.keys).groupBy { group -> group.sumOf { fixtureHits.getValue(it) } >= CONFIRMED_HITS }
        val confirmed = fixtures[true].orEmpty()
        val uncertain = fixtures[false].orEmpty()
        val floorCells = floorHits.keys - fixtureHits.keys

        val trajectory = poses.map { doubleArrayOf(it.mapX, it.mapY) }
        var outline = hull(floorCells.flatMap(::cellCorners) + trajectory)
        if (outline.size < 3) {
            outline = hull(trajectory.flatMap { p -> listOf(-0.5, 0.5).flatMap { dx -> listOf(-0.5, 0.5).map { dy -> doubleArrayOf(p[0] + dx, p[1] + dy) } } })
        }
        val walkable = components(floorCells).filter { it.size >= 4 }.map { hull(it.flatMap(::cellCorners)) }
        val obstacles = confirmed.map { hull(it.flatMap(::cellCorners)) }
        val uncertainShapes = uncertain.map { hull(it.flatMap(::cellCorners)) }
        val shelves = confirmed.filter(::isElongated).map { hull(it.flatMap(::cellCorners)) }

        val t0 = poses.firstOrNull()?.ts ?: 0L
        return buildJsonObject {
            put("schema_version", Mobilemap.SchemaVersion)
            put("profile", Mobilemap.ProfileName)
            putJsonObject("geometry") {
                put("format_version", 1)
                put("units", "meters")
                putJsonArray("nodes") {
                    nodes.values.forEach { node ->
                        addJsonObject {
                            put("id", node.id); put("x", round(node.x)); put("y", round(node.y))
                            put("kind", node.kind); put("label", node.label)
                        }
                    }
                }
                putJsonArray("edges") { edges.forEach { (from, to) -> addJsonObject { put("from", from); put("to", to) } } }
                put("floor_outline", polygon(outline))
                put("walkable_areas", JsonArray(walkable.map(::polygon)))
                put("obstacle_outlines", JsonArray(obstacles.map(::polygon)))
                putJsonArray("shelves") {
                    shelves.forEachIndexed { index, shelf ->
                        addJsonObject {
                            put("id", "shelf-${index + 1}"); put("label", "Shelf ${index + 1}")
                            put("color", "#8D6E63"); put("outline", polygon(shelf))
                        }
                    }
                }
                put("uncertain_outlines", JsonArray(uncertainShapes.map(::polygon)))
            }
            putJsonObject("report") {
                put("survey_id", surveyId)
                put("depth_frames", depthRecords.size)
                put("depth_frames_used", framesUsed)
                put("observed_floor_m2", round(floorCells.size * CELL_M * CELL_M))
                put("confirmed_fixture_m2", round(confirmed.sumOf { it.size } * CELL_M * CELL_M))
                put("uncertain_fixture_m2", round(uncertain.sumOf { it.size } * CELL_M * CELL_M))
                put("obstacle_shapes", obstacles.size)
                put("uncertain_shapes", uncertainShapes.size)
                put("walkable_shapes", walkable.size)
                put("puzzle_pieces", pieces.indices.map(::root).distinct().size)
            }
            putJsonObject("trajectory") {
                put("survey_id", surveyId)
                putJsonArray("points") {
                    poses.forEachIndexed { index, pose ->
                        addJsonObject {
                            put("t", (pose.ts - t0) / 1e9); put("x", round(pose.mapX)); put("y", round(pose.mapY))
                            put("segment", segments[index])
                        }
                    }
                }
            }
        }.toString()
    }

    private fun lines(bytes: ByteArray?): List<JsonObject> =
        bytes?.decodeToString()?.lineSequence().orEmpty()
            .mapNotNull { line -> runCatching { Json.parseToJsonElement(line).jsonObject }.getOrNull() }
            .toList()

    private fun JsonObject.string(key: String) = (this[key] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull
    private fun JsonObject.double(key: String) = (this[key] as? kotlinx.serialization.json.JsonPrimitive)?.doubleOrNull
    private fun JsonObject.long(key: String) = (this[key] as? kotlinx.serialization.json.JsonPrimitive)?.longOrNull
    private fun JsonObject.int(key: String) = (this[key] as? kotlinx.serialization.json.JsonPrimitive)?.intOrNull

    /** Rotates (x, y, z) by the unit quaternion q = (qx, qy, qz, qw). */
    private fun rotate(q: DoubleArray, x: Double, y: Double, z: Double): DoubleArray {
        val (qx, qy, qz, qw) = q.toList()
        val tx = 2 * (qy * z - qz * y)
        val ty = 2 * (qz * x - qx * z)
        val tz = 2 * (qx * y - qy * x)
        return doubleArrayOf(
            x + qw * tx + (qy * tz - qz * ty),
            y + qw * ty + (qz * tx - qx * tz),
            z + qw * tz + (qx * ty - qy * tx),
        )
    }

    private fun cellKey(x: Double, y: Double): Long =
        (floor(x / CELL_M).toLong() shl 32) or (floor(y / CELL_M).toLong() and 0xffffffffL)

    private fun cellX(key: Long) = (key shr 32).toInt()
    private fun cellY(key: Long) = key.toInt()

    private fun cellCorners(key: Long): List<DoubleArray> {
        val x = cellX(key) * CELL_M
        val y = cellY(key) * CELL_M
        return listOf(doubleArrayOf(x, y), doubleArrayOf(x + CELL_M, y), doubleArrayOf(x, y + CELL_M), doubleArrayOf(x + CELL_M, y + CELL_M))
    }

    /** Groups of cells at most one empty cell apart, so sparse depth samples still join up. */
    private fun components(cells: Set<Long>): List<List<Long>> {
        val seen = HashSet<Long>()
        return cells.sortedWith(compareBy({ cellX(it) }, { cellY(it) })).mapNotNull { start ->
            if (!seen.add(start)) return@mapNotNull null
            val group = mutableListOf<Long>()
            val stack = ArrayDeque(listOf(start))
            while (stack.isNotEmpty()) {
                val cell = stack.removeLast()
                group += cell
                val x = cellX(cell)
                val y = cellY(cell)
                for ((nx, ny) in (-2..2).flatMap { dx -> (-2..2).map { dy -> x + dx to y + dy } }) {
                    val next = (nx.toLong() shl 32) or (ny.toLong() and 0xffffffffL)
                    if (next in cells && seen.add(next)) stack.add(next)
                }
            }
            group
        }
    }

    /** A shelf run: at least 1 m long and 2.5 times longer than wide. */
    private fun isElongated(cells: List<Long>): Boolean {
        val width = (cells.maxOf(::cellX) - cells.minOf(::cellX) + 1) * CELL_M
        val depth = (cells.maxOf(::cellY) - cells.minOf(::cellY) + 1) * CELL_M
        return max(width, depth) >= 1.0 && max(width, depth) >= 2.5 * min(width, depth)
    }

    /** Convex hull, counter-clockwise (monotone chain). */
    private fun hull(points: List<DoubleArray>): List<DoubleArray> {
        val sorted = points.distinctBy { it[0] to it[1] }.sortedWith(compareBy({ it[0] }, { it[1] }))
        if (sorted.size < 3) return sorted
        fun cross(o: DoubleArray, a: DoubleArray, b: DoubleArray) = (a[0] - o[0]) * (b[1] - o[1]) - (a[1] - o[1]) * (b[0] - o[0])
        val lower = mutableListOf<DoubleArray>()
        for (p in sorted) {
            while (lower.size >= 2 && cross(lower[lower.size - 2], lower.last(), p) <= 0) lower.removeLast()
            lower += p
        }
        val upper = mutableListOf<DoubleArray>()
        for (p in sorted.asReversed()) {
            while (upper.size >= 2 && cross(upper[upper.size - 2], upper.last(), p) <= 0) upper.removeLast()
            upper += p
        }
        return lower.dropLast(1) + upper.dropLast(1)
    }

    private fun polygon(points: List<DoubleArray>) = buildJsonArray {
        points.forEach { p -> addJsonObject { put("x", round(p[0])); put("y", round(p[1])) } }
    }

    private fun round(value: Double): Double = (value * 1000.0).roundToLong() / 1000.0
}
