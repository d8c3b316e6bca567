/*
 * Converts GpsPoint values to and from JSON. apiPoints builds the upload array of GeoJSON-style
 * Point locations with UTC timestamps. storedPoints reads a buffered object's "points" array back
 * into GpsPoint values, leniently. tailPayload wraps apiPoints with a patrolId into a JSON string.
 */
package com.elmevex.gps

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.elmevex.domain.entity.GpsPoint
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object GpsTrackPayload {
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance. It is fixed to
     * UTC with a literal Z, so timestamp 0 formats as 1970-01-01T00:00:00.000Z.
     */
    private val dateFormatter = ThreadLocal.withInitial {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
    }

    fun apiPoints(points: List<GpsPoint>, gson: Gson): JsonArray {
        val apiPoints = JsonArray()
        val formatter = dateFormatter.get()
        val seenTimestamps = mutableSetOf<Long>()

        // Only the first point for each timestamp is kept, and later duplicates are dropped even
        // if their coordinates differ. A point with fewer than two coordinates is skipped before
        // its timestamp is recorded, because && short-circuits.
        points.forEach { point ->
            if (point.coordinates.size >= 2 && seenTimestamps.add(point.timestamp)) {
                apiPoints.add(JsonObject().apply {
                    add(
                        "location",
                        JsonObject().apply {
                            // Coordinates are emitted as a JSON array in the list's own order,
                            // with no reordering or trimming.
                            add("coordinates", gson.toJsonTree(point.coordinates))
                            addProperty("type", "Point")
                        },
                    )
                    addProperty("timestamp", formatter.format(Date(point.timestamp)))
                })
            }
        }

        return apiPoints
    }

    fun storedPoints(buffer: JsonObject): List<GpsPoint> {
        // A missing "points" array yields an empty list.
        val array = buffer.getAsJsonArray("points") ?: return emptyList()
        // Each element is parsed separately. One lacking coordinates or timestamp, or with a wrong
        // type, is silently dropped, and missing optional fields default to zero.
        return array.mapNotNull { element ->
            runCatching {
                val obj = element.asJsonObject
                GpsPoint(
                    coordinates = obj.getAsJsonArray("coordinates").map { it.asDouble },
                    timestamp = obj.get("timestamp").asLong,
                    accuracy = obj.get("accuracy")?.asFloat ?: 0f,
                    altitude = obj.get("altitude")?.asDouble ?: 0.0,
                    speed = obj.get("speed")?.asFloat ?: 0f,
                    sequence = obj.get("sequence")?.asLong ?: 0L,
                )
            }.getOrNull()
        }
    }

    fun tailPayload(patrolId: String, points: List<GpsPoint>, gson: Gson): String {
        return gson.toJson(JsonObject().apply {
            addProperty("patrolId", patrolId)
            add("points", apiPoints(points, gson))
        })
    }
}
