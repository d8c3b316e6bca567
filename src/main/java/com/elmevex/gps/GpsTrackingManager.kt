/*
 * Records one patrol's track at a time. Fused location fixes arrive through onFix. It drops stale
 * fixes, checks the patrol's scan window and numbers each point from a per-patrol counter in MMKV.
 * It then appends the point to a buffer that is mirrored to MMKV after every change. A
 * GpsBatchSender sends snapshots of that buffer on a timer, when the buffer fills and when the
 * device comes back online, and onDelivered removes the sent points by sequence. stopTracking, a
 * switch to another patrol or an expired window hands what is left to queueTrackTail. lock guards
 * the buffer, its owner and the stored copy.
 */
package com.elmevex.gps

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import com.elmevex.domain.entity.GpsPoint
import com.elmevex.guard.PatrolExpiry
import com.elmevex.shared.PatrolSyncConstants.Gps
import com.elmevex.shared.PatrolSyncConstants.GpsEvents
import com.elmevex.shared.PatrolSyncConstants.GpsKeys
import com.elmevex.shared.TimeUtils
import com.elmevex.shared.TokenManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Records the track of one patrol: takes the fused location fixes, numbers them, keeps them in a
 * stored buffer and sends them in batches while online. What was not delivered when the track
 * ends (the tail) is handed to the sync queue.
 */
class GpsTrackingManager(
    private val context: Context,
    private val mmkv: MMKV,
    tokenManager: TokenManager,
    private val gson: Gson,
    private val emit: (String, Map<String, Any?>) -> Unit,
    private val scanWindowEndMs: (String) -> Long?,
    private val onPatrolExpired: () -> Unit,
    private val queueTrackTail: (String, String) -> Unit,
    private val stopTracking: (String) -> Unit
) {
    companion object {
        private const val TAG = "ElmeVex"
    }

    /**
     * Lazy, so the provider client is created only when location is first used.
     */
    private val fusedLocationClient by lazy { LocationServices.getFusedLocationProviderClient(context) }
    private val syncClient = GpsSyncClient(tokenManager, gson)
    /**
     * SupervisorJob keeps one failed child from cancelling the flush loop or the other sends.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * Guards buffer, bufferPatrolId and the stored buffer, so the in-memory and MMKV copies change
     * together.
     */
    private val lock = Any()

    /** The patrol whose fixes are taken now; null while no track runs. */
    @Volatile
    private var trackingPatrolId: String? = null

    /** The patrol the in-memory buffer belongs to, until its tail is handed over. */
    private var bufferPatrolId: String? = null
    /**
     * Ordered oldest first; onFix trims from the front.
     */
    private val buffer = ArrayList<GpsPoint>()

    /**
     * Built for each started track and dropped on stop. drainBuffer answers true while no sender
     * exists.
     */
    private var sender: GpsBatchSender? = null
    private var flushJob: Job? = null
    /**
     * Wall-clock time of the last POINT event, used to throttle those events.
     */
    private var lastPointEventAt = 0L

    /** Set once the track of this patrol was found past its window, so it is ended only once. */
    @Volatile
    private var expiredPatrolId: String? = null

    @Volatile
    private var online = true

    @Volatile
    private var lastFix: Location? = null

    @Volatile
    private var standbyLocation: Location? = null

    @Volatile
    var lastPointTime: Long? = null
        private set

    /**
     * Read under the lock, so it never sees the list in the middle of a change.
     */
    val bufferSize: Int get() = synchronized(lock) { buffer.size }

    /** The freshest known position as (longitude, latitude), for alerts. */
    val lastLocation: Pair<Double, Double>?
        get() = listOfNotNull(lastFix, standbyLocation).maxByOrNull { it.time }
            ?.let { Pair(it.longitude, it.latitude) }

    fun isTracking(): Boolean = trackingPatrolId != null

    /**
     * The fixes of one result are handled in order, on the main looper given to
     * requestLocationUpdates.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            result.locations.forEach { onFix(it) }
        }
    }

    private fun hasLocationPermission() =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    @SuppressLint("MissingPermission")
    fun startTracking(patrolId: String): Boolean {
        // Starting the patrol already tracked changes nothing and counts as success.
        if (trackingPatrolId == patrolId) return true
        // Without permission nothing changes, including a running track, and a TRACKING_ERROR is
        // emitted.
        if (!hasLocationPermission()) {
            Log.w(TAG, "GPS: no location permission, track of $patrolId not started")
            emit(GpsEvents.TRACKING_ERROR, mapOf("patrolId" to patrolId, "error" to "Location permission not granted"))
            return false
        }
        // A track of another patrol ends here; its undelivered points go to the queue.
        trackingPatrolId?.let { previous ->
            fusedLocationClient.removeLocationUpdates(locationCallback)
            flushJob?.cancel()
            trackingPatrolId = null
            handOverStoredTail(previous)
        }
        synchronized(lock) {
            // A buffer this patrol still owns is kept as it is. Otherwise the in-memory list is
            // replaced by what MMKV holds for the patrol.
            if (bufferPatrolId != patrolId) {
                buffer.clear()
                // Points an earlier run of this patrol left stored are carried on.
                buffer.addAll(storedPoints(patrolId))
                bufferPatrolId = patrolId
            }
        }

        // Asks for high-accuracy updates every UPDATE_INTERVAL_MS, no faster than
        // FASTEST_UPDATE_INTERVAL_MS, and only after a move of MIN_DISTANCE_METERS.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, Gps.UPDATE_INTERVAL_MS)
            .setMinUpdateIntervalMillis(Gps.FASTEST_UPDATE_INTERVAL_MS)
            .setMinUpdateDistanceMeters(Gps.MIN_DISTANCE_METERS)
            .build()
        try {
            fusedLocationClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
        } catch (e: SecurityException) {
            Log.e(TAG, "GPS: location updates refused", e)
            emit(GpsEvents.TRACKING_ERROR, mapOf("patrolId" to patrolId, "error" to (e.message ?: "Location refused")))
            // A refusal returns before trackingPatrolId is set, so onFix takes no fix.
            return false
        }

        trackingPatrolId = patrolId
        // A new track clears the expiry mark, so a restarted patrol is checked against its window
        // again.
        expiredPatrolId = null
        sender = GpsBatchSender(
            snapshot = { synchronized(lock) { if (bufferPatrolId == patrolId) buffer.toList() else emptyList() } },
            send = { points -> withTimeoutOrNull(Gps.SYNC_TIMEOUT_MS) { syncClient.syncPoints(points, patrolId) } ?: false },
            onDelivered = { points -> onDelivered(patrolId, points) }
        )
        // The loop waits first, so the first timed send comes FLUSH_INTERVAL_MS after start.
        // Without a fix time, the expiry check only asks whether the window is over.
        flushJob = scope.launch {
            while (isActive) {
                delay(Gps.FLUSH_INTERVAL_MS)
                if (endIfExpired(patrolId, null)) break
                if (online) sender?.sendPending()
            }
        }
        Log.d(TAG, "GPS: tracking started for patrol $patrolId")
        emit(GpsEvents.TRACKING_STARTED, mapOf("patrolId" to patrolId))
        return true
    }

    /**
     * Stops the track when it is the expected patrol's (or any, without one): a last send, then
     * the rest goes to the queue. False when nothing, or another patrol, is tracked.
     */
    suspend fun stopTracking(expectedPatrolId: String?): Boolean {
        // When nothing is tracked the answer is false and nothing is handed over.
        val patrolId = trackingPatrolId ?: return false
        if (expectedPatrolId != null && expectedPatrolId != patrolId) return false
        // Cleared first, so fixes still in flight are ignored by onFix.
        trackingPatrolId = null
        fusedLocationClient.removeLocationUpdates(locationCallback)
        // The timer is cancelled before the final send. Only the points still buffered after that
        // send become the tail.
        flushJob?.cancel()
        if (online) sender?.sendPending()
        sender = null
        handOverStoredTail(patrolId)
        Log.d(TAG, "GPS: tracking stopped for patrol $patrolId")
        emit(GpsEvents.TRACKING_STOPPED, mapOf("patrolId" to patrolId))
        return true
    }

    /** Sends what the buffer holds now; true when nothing is left to send. */
    suspend fun drainBuffer(): Boolean = sender?.sendPending() ?: true

    fun setOnline(online: Boolean) {
        this.online = online
        // Coming online during a track sends the buffer at once instead of waiting for the timer.
        // Going offline only stops later sends.
        if (online && isTracking()) scope.launch { sender?.sendPending() }
    }

    private fun onFix(location: Location) {
        val patrolId = trackingPatrolId ?: return
        // Age is measured on the device clock against the fix's own time. Fixes older than
        // MAX_POINT_AGE_MS are dropped before any state changes.
        val ageMs = System.currentTimeMillis() - location.time
        if (ageMs > Gps.MAX_POINT_AGE_MS) {
            Log.d(TAG, "GPS: fix ${ageMs}ms old, not taken")
            return
        }
        lastFix = location
        // The fix's moment on the server's clock, so it compares with the server's deadline.
        if (endIfExpired(patrolId, TimeUtils.nowMs() - ageMs)) return

        val point = synchronized(lock) {
            val sequenceKey = GpsKeys.sequence(patrolId)
            // The counter lives in MMKV per patrol, so sequences keep rising across restarts and
            // past trimmed points. E.g. a stored 41 makes this point 42.
            val sequence = mmkv.decodeLong(sequenceKey, 0L) + 1
            mmkv.encode(sequenceKey, sequence)
            GpsPoint(
                coordinates = listOf(location.longitude, location.latitude),
                timestamp = location.time,
                accuracy = location.accuracy,
                altitude = location.altitude,
                speed = location.speed,
                sequence = sequence
            ).also {
                buffer.add(it)
                // The oldest points give way once the buffer is full.
                while (buffer.size > Gps.MAX_BUFFER_SIZE) buffer.removeAt(0)
                // Every fix rewrites the stored buffer, so the MMKV copy matches the list after
                // each point.
                persist(patrolId)
            }
        }
        lastPointTime = point.timestamp

        val now = System.currentTimeMillis()
        // At most one POINT event goes out per EVENT_THROTTLE_MS. Points are buffered whether or
        // not an event goes out.
        if (now - lastPointEventAt >= Gps.EVENT_THROTTLE_MS) {
            lastPointEventAt = now
            emit(GpsEvents.POINT, mapOf(
                "patrolId" to patrolId,
                "longitude" to location.longitude,
                "latitude" to location.latitude,
                "accuracy" to location.accuracy,
                "timestamp" to location.time,
                "sequence" to point.sequence,
                "bufferSize" to bufferSize
            ))
        }
        // Reaching BUFFER_SIZE points starts an early send in addition to the timer.
        if (online && bufferSize >= Gps.BUFFER_SIZE) scope.launch { sender?.sendPending() }
    }

    /**
     * Ends the track once a fix lands past the patrol's scan window, or the window is over.
     * Returns true when the track is (being) ended.
     */
    private fun endIfExpired(patrolId: String, fixTimeMs: Long?): Boolean {
        // Once the patrol is marked, every later check for it answers true without ending the
        // track again.
        if (expiredPatrolId == patrolId) return true
        val windowEnd = scanWindowEndMs(patrolId)
        // A fix counts as past the window when the next one, an update interval later, would be.
        val past = fixTimeMs != null && PatrolExpiry.isFixPastDeadline(fixTimeMs, windowEnd, Gps.UPDATE_INTERVAL_MS)
        // The check also runs without a fix time, which is how the flush loop finds a window that
        // ended between fixes.
        if (!past && !PatrolExpiry.isScanWindowOver(windowEnd, TimeUtils.nowMs())) return false
        expiredPatrolId = patrolId
        Log.d(TAG, "GPS: patrol $patrolId is past its scan window, ending its track")
        // This invokes the injected stopTracking callback, not the member function, and
        // onPatrolExpired follows.
        this.stopTracking.invoke(patrolId)
        onPatrolExpired()
        return true
    }

    private fun onDelivered(patrolId: String, points: List<GpsPoint>) {
        val remaining = synchronized(lock) {
            // When the buffer no longer belongs to this patrol, nothing changes and no event is
            // sent.
            if (bufferPatrolId != patrolId) return
            val sent = points.map { it.sequence }.toHashSet()
            // Removing by sequence keeps fixes that arrived while the batch was in flight. E.g.
            // sending 1 to 50 while 51 and 52 arrive leaves 51 and 52.
            buffer.removeAll { it.sequence in sent }
            persist(patrolId)
            buffer.size
        }
        Log.d(TAG, "GPS: ${points.size} points delivered for patrol $patrolId")
        emit(GpsEvents.BATCH_SYNCED, mapOf("patrolId" to patrolId, "count" to points.size, "bufferSize" to remaining))
    }

    /** Caller holds [lock]. */
    private fun persist(patrolId: String) {
        // The buffer is stored as an object holding a points array.
        val stored = JsonObject().apply { add("points", gson.toJsonTree(buffer)) }
        mmkv.encode(GpsKeys.buffer(patrolId), gson.toJson(stored))
    }

    private fun storedPoints(patrolId: String): List<GpsPoint> = try {
        // A missing key gives no points. Unreadable text is logged and also gives none.
        mmkv.decodeString(GpsKeys.buffer(patrolId))
            ?.let { GpsTrackPayload.storedPoints(gson.fromJson(it, JsonObject::class.java)) }
            ?: emptyList()
    } catch (e: Exception) {
        Log.w(TAG, "GPS: stored buffer of $patrolId unreadable", e)
        emptyList()
    }

    /** Queues the patrol's undelivered points as a track tail and drops its stored buffer. */
    fun handOverStoredTail(patrolId: String) {
        val points = synchronized(lock) {
            // Uses the in-memory list when it belongs to this patrol, and otherwise whatever MMKV
            // still holds for the patrol.
            val points = if (bufferPatrolId == patrolId) {
                buffer.toList().also { buffer.clear() }
            } else {
                storedPoints(patrolId)
            }
            // A buffer that is still recorded goes on, empty; any other is done with.
            if (trackingPatrolId != patrolId && bufferPatrolId == patrolId) bufferPatrolId = null
            // The stored copy is removed inside the lock; the tail is queued after the lock is
            // released.
            mmkv.removeValueForKey(GpsKeys.buffer(patrolId))
            points
        }
        if (points.isEmpty()) return
        Log.d(TAG, "GPS: handing over a tail of ${points.size} points for patrol $patrolId")
        queueTrackTail(patrolId, GpsTrackPayload.tailPayload(patrolId, points, gson))
    }

    /** Hands over every stored buffer except the one being recorded. */
    fun handOverStoredTails() {
        // Buffers left in MMKV by tracks that no longer run become tails; the live track's buffer
        // stays.
        storedBufferPatrolIds().filter { it != trackingPatrolId }.forEach { handOverStoredTail(it) }
    }

    /** Hands over every buffer, the one being recorded included. */
    fun handOverAllTails() {
        (storedBufferPatrolIds() + listOfNotNull(synchronized(lock) { bufferPatrolId }))
            .distinct()
            .forEach { handOverStoredTail(it) }
    }

    /**
     * Keeps only keys that GpsKeys.buffer rebuilds exactly from the stripped id, so other keys
     * that share the prefix or suffix are skipped.
     */
    private fun storedBufferPatrolIds(): List<String> =
        (mmkv.allKeys() ?: emptyArray()).mapNotNull { key ->
            key.removePrefix("patrol.").removeSuffix(".gpsBuffer").takeIf { GpsKeys.buffer(it) == key }
        }

    /** Fills the alert position from the provider's cached fix while no track gives one. */
    @SuppressLint("MissingPermission")
    fun primeAlertLocation() {
        // Does nothing when a position is already known, from a track or an earlier priming, or
        // when permission is missing.
        if (lastLocation != null || !hasLocationPermission()) return
        try {
            // The cached fix arrives asynchronously and may be null, in which case nothing is
            // stored.
            fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                if (location != null) rememberStandbyLocation(location)
            }
        } catch (e: SecurityException) {
            Log.w(TAG, "GPS: alert location priming refused", e)
        }
    }

    fun rememberStandbyLocation(location: Location) {
        // Only the standby slot is set. lastLocation still prefers whichever fix is newer.
        standbyLocation = location
    }
}
