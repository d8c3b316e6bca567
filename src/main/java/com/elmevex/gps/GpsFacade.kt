/*
 * Forwards buffer, location, tail hand-over and online-state calls directly to GpsTrackingManager,
 * and wraps starting and stopping so that the guard service's location tracking follows the
 * manager's result. Starting enables tracking on the service only when the manager reports a
 * start. Stopping releases it only when the manager reports a stop. Exceptions on either path are
 * logged and swallowed.
 */
package com.elmevex.gps

import android.content.Context
import android.location.Location
import android.util.Log
import com.elmevex.guard.GuardService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Public GPS facade: delegates to [GpsTrackingManager] and toggles location
 * tracking on the guard service.
 */
class GpsFacade(
    private val context: Context,
    private val scope: CoroutineScope,
    private val gpsTrackingManager: GpsTrackingManager
) {

    suspend fun drainBuffer() = gpsTrackingManager.drainBuffer()

    val bufferSize: Int get() = gpsTrackingManager.bufferSize

    val lastLocation get() = gpsTrackingManager.lastLocation

    val lastPointTime: Long? get() = gpsTrackingManager.lastPointTime

    fun handOverAllTails() = gpsTrackingManager.handOverAllTails()

    fun handOverStoredTail(patrolId: String) = gpsTrackingManager.handOverStoredTail(patrolId)

    fun handOverStoredTails() = gpsTrackingManager.handOverStoredTails()

    val isTracking: Boolean get() = gpsTrackingManager.isTracking()

    fun primeAlertLocation() = gpsTrackingManager.primeAlertLocation()

    fun rememberStandbyLocation(location: Location) =
        gpsTrackingManager.rememberStandbyLocation(location)

    fun setOnline(online: Boolean) = gpsTrackingManager.setOnline(online)

    /**
     * Returns false both when the manager declines and when it throws. A failure inside
     * startService is logged there and does not turn a true result into false.
     */
    fun startTracking(patrolId: String): Boolean {
        return try {
            val started = gpsTrackingManager.startTracking(patrolId)
            if (started) startService(patrolId)
            started
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start GPS tracking", e)
            false
        }
    }

    /**
     * Fire-and-forget: this returns before the stop has happened, so callers that must wait for it
     * should call stopTrackingSuspend instead.
     */
    fun stopTracking(expectedPatrolId: String? = null) {
        scope.launch {
            stopTrackingSuspend(expectedPatrolId)
        }
    }

    suspend fun stopTrackingSuspend(expectedPatrolId: String? = null) {
        try {
            val stopped = gpsTrackingManager.stopTracking(expectedPatrolId)
            // A false result leaves the service's location tracking as it was.
            if (stopped) stopService()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to stop GPS tracking", e)
        }
    }

    private fun startService(patrolId: String) {
        try {
            GuardService.start(context)
            GuardService.setLocationTracking(context, true)
            Log.d(TAG, "GPS: location tracking type requested for patrol $patrolId")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to enable location tracking on guard service", e)
        }
    }

    private fun stopService() {
        try {
            // Only clears the location-tracking flag; nothing here stops GuardService itself,
            // which startService had started.
            GuardService.setLocationTracking(context, false)
            Log.d(TAG, "GPS: location tracking type released")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to disable location tracking on guard service", e)
        }
    }

    companion object {
        private const val TAG = "ElmeVex"
    }
}
