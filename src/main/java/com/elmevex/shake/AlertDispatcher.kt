package com.elmevex.shake

import android.util.Log

import com.google.gson.Gson
import com.elmevex.shared.TimeUtils

/**
 * Builds and enqueues a single alert event.
 *
 * Owns the location lookup, the patrolId fallback, the JSON payload shape, and
 * the optional `onAlertSent` emit.
 *
 * Usage:
 * ```
 * dispatcher.dispatch("ALARM", emitEvent = false)
 * ```
 */
class AlertDispatcher(
    private val gson: Gson,
    private val activePatrolIdProvider: () -> String?,
    private val locationProvider: () -> Pair<Double?, Double?>?,
    private val enqueue: (String, String, String, String) -> Unit,
    private val eventEmitter: (String, Map<String, Any?>) -> Unit,
) {

    /**
     * The location is read once per dispatch. The pair's first value is passed as longitude and
     * the second as latitude, and a null pair sends no position.
     */
    fun dispatch(alertType: String, emitEvent: Boolean = true) {
        val location = locationProvider()
        dispatch(alertType, location?.first, location?.second, emitEvent)
    }

    fun dispatch(
        alertType: String,
        longitude: Double?,
        latitude: Double?,
        emitEvent: Boolean = true,
    ) {
        val activePatrolId = activePatrolIdProvider()
        // Any exception from building or enqueueing is logged and swallowed. The early return
        // means onAlertSent is emitted only for alerts that were enqueued.
        try {
            // Without an active patrol the alert goes to a dedicated scope
            // instead of being dropped
            val patrolId = activePatrolId ?: STANDALONE_PATROL_ID
            val payload = buildMap<String, Any?> {
                put("alertType", alertType)
                put("triggeredAt", TimeUtils.nowIso())
                // Missing coordinates are left out of the payload rather than written as null.
                if (longitude != null) put("longitude", longitude)
                if (latitude != null) put("latitude", latitude)
            }
            enqueue("alert", patrolId, gson.toJson(payload), "high")
            Log.d(TAG, "Alert enqueued type=$alertType patrol=$patrolId (lon=$longitude, lat=$latitude)")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to enqueue alert type=$alertType", e)
            return
        }

        if (emitEvent) {
            eventEmitter(
                "onAlertSent",
                buildMap<String, Any?> {
                    put("alertType", alertType)
                    if (longitude != null) put("longitude", longitude)
                    if (latitude != null) put("latitude", latitude)
                },
            )
        }
    }

    companion object {
        private const val TAG = "ElmeVex"
        // Patrol id used for alerts sent while no patrol is active
        private const val STANDALONE_PATROL_ID = "__standalone__"
    }
}
