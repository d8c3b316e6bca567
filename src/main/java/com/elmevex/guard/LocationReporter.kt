package com.elmevex.guard

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import com.elmevex.shared.PatrolHttpClient
import com.elmevex.shared.PatrolSyncConstants
import com.elmevex.shared.TimeUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * Reports the guard's position at a fixed cadence.
 *
 * Every [REPORT_INTERVAL_MS] the reporter takes a fresh fix and pushes it, but only
 * while inventory consent holds.
 *
 * [reportNow] reports right away instead of waiting for the timer.
 */
class LocationReporter(
    private val context: Context,
    private val defaultMmkv: MMKV,
    private val gson: Gson,
    private val scope: CoroutineScope,
    /** Receives every position we obtain, so the alert cache never falls cold. */
    private val onLocation: (Location) -> Unit,
    private val isTrackingActive: () -> Boolean,
    private val lastTrackPointAt: () -> Long?
) {
    private val fusedLocationClient by lazy { LocationServices.getFusedLocationProviderClient(context) }

    private val httpClient: OkHttpClient by lazy {
        PatrolHttpClient.sharedClient.newBuilder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    private var isRunning = false
    private var reportJob: Job? = null

    /** Most recent position seen. */
    @Volatile
    private var lastKnown: Location? = null

    /** True while a [requestFreshFix] is unanswered, so a burst of cache misses does
     * not spawn a burst of cold-start scans. */
    @Volatile
    private var isPrimingFix = false

    /**
     * Updates only refresh the cache and notify onLocation; uploads happen only on the timer or
     * through reportNow.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            val location = locationResult.lastLocation ?: return
            lastKnown = location
            onLocation(location)
        }
    }

    private fun hasLocationPermission() =
        ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Persists whether the reporter is running.
     */
    private fun markReporting(value: Boolean) {
        defaultMmkv.encode("guard.reporting", value)
    }

    private fun report(location: Location) {
        // Consent is checked on every report, not at start. Callers have already updated lastKnown
        // and onLocation, so without consent only the upload is skipped.
        if (!defaultMmkv.decodeBool("inventory.enabled", false)) {
            Log.d(TAG, "LocationReporter: inventory consent is off, not reporting")
            return
        }
        val deviceNumber = defaultMmkv.decodeString("device.number")
        if (deviceNumber.isNullOrEmpty()) {
            // Reporting needs the device identity to know which device the position
            // belongs to, so the reporter stays silent until one is stored.
            Log.d(TAG, "LocationReporter: no device number yet, skipping the report")
            return
        }
        val baseUrl = defaultMmkv.decodeString("network.url")
        if (baseUrl.isNullOrEmpty()) {
            Log.w(TAG, "LocationReporter: no base url yet, skipping the report")
            return
        }

        // The timestamp is taken once here, so the freshness test and the fallback stamp use the
        // same instant.
        val measuredAt = System.currentTimeMillis()
        // While a track recorded a point within the last interval, report the fix's own
        // time; otherwise stamp the report with the current time.
        val trackIsLive = isTrackingActive() && (lastTrackPointAt()?.let {
            measuredAt - it < REPORT_INTERVAL_MS
        } == true)
        // A live track sends the fix's own time. Otherwise the report is stamped with the send
        // time, whatever the fix's age.
        val measuredAtMs = if (trackIsLive) location.time else measuredAt
        val body = mapOf(
            "longitude" to location.longitude,
            "latitude" to location.latitude,
            "measuredAt" to TimeUtils.toIso(measuredAtMs)
        )

        // The body is built before the launch, so the request keeps the values read above even if
        // the stored settings change meanwhile.
        scope.launch(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url("$baseUrl/v1/mobile/devices/$deviceNumber/location")
                    .patch(gson.toJson(body).toRequestBody("application/json".toMediaType()))
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "application/json")
                    .build()
                // `use` closes the response on every path, success or not.
                httpClient.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val fixAgeMs = System.currentTimeMillis() - location.time
                        Log.d(TAG, "LocationReporter: position reported " +
                            "(accuracy=${location.accuracy}m, fix age=${fixAgeMs / 1000}s)")
                        // Only a live track claims the fix's own time, so this warning applies
                        // only then. The threshold is two intervals (480000 ms).
                        if (trackIsLive && fixAgeMs > STALE_FIX_WARN_MS) {
                            // A colder fix than we claimed: the server may have kept the
                            // previous position as the newer one and dropped this.
                            Log.w(TAG, "LocationReporter: fix is ${fixAgeMs / 1000}s old, " +
                                "the server likely discarded it as not newer")
                        }
                    } else {
                        Log.w(TAG, "LocationReporter: report rejected, HTTP ${response.code}")
                    }
                }
            } catch (e: Exception) {
                // A failed upload is not retried; the next tick sends a newer fix.
                Log.w(TAG, "LocationReporter: report failed, waiting for the next fix", e)
            }
        }
    }

    /**
     * Takes a fresh fix and reports it, falling back to the last known position
     * if the provider measures nothing or fails. Logs and does nothing without permission.
     */
    @SuppressLint("MissingPermission")
    private fun reportBestKnown() {
        if (!hasLocationPermission()) {
            Log.w(TAG, "LocationReporter: no location permission, nothing to report")
            return
        }

        // The provider may return a cached fix up to 30000 ms old. Otherwise it measures for at
        // most half an interval (120000 ms) before giving up.
        val request = CurrentLocationRequest.Builder()
            .setPriority(PRIORITY)
            .setDurationMillis(REPORT_INTERVAL_MS / 2)
            .setMaxUpdateAgeMillis(FIX_TIMEOUT_MS)
            .build()

        try {
            fusedLocationClient.getCurrentLocation(request, null)
                .addOnSuccessListener { location ->
                    // A fix that arrives after stop() is neither kept nor reported.
                    if (!isRunning) return@addOnSuccessListener
                    if (location != null) {
                        lastKnown = location
                        onLocation(location)
                        report(location)
                    } else {
                        // Measured nothing. Report the last known position rather than
                        // dropping the beat.
                        reportLastKnown("provider measured nothing")
                    }
                }
                .addOnFailureListener { e ->
                    Log.w(TAG, "LocationReporter: could not measure the position", e)
                    if (isRunning) reportLastKnown("measurement failed")
                }
        } catch (e: SecurityException) {
            Log.w(TAG, "LocationReporter: location request rejected", e)
        }
    }

    /**
     * Fallback when a fresh fix did not arrive: report the last known position —
     * ours first, the platform's cache second.
     */
    @SuppressLint("MissingPermission")
    private fun reportLastKnown(reason: String) {
        // The `return` inside `let` leaves reportLastKnown, so the platform cache is asked only
        // when there is no lastKnown.
        lastKnown?.let { location ->
            Log.d(TAG, "LocationReporter: $reason, reporting the last known fix instead")
            report(location)
            return
        }
        try {
            // A failed lookup has no listener, so it reports and logs nothing.
            fusedLocationClient.lastLocation
                .addOnSuccessListener { location ->
                    if (location != null) {
                        Log.d(TAG, "LocationReporter: $reason, reporting the platform's cached fix instead")
                        lastKnown = location
                        onLocation(location)
                        report(location)
                    } else {
                        Log.w(TAG, "LocationReporter: nothing to report ($reason, no position known yet)")
                    }
                }
        } catch (e: SecurityException) {
            Log.w(TAG, "LocationReporter: cached location request rejected", e)
        }
    }

    /**
     * Asks for a genuinely fresh, high-accuracy fix: the platform's cache may be empty.
     */
    @SuppressLint("MissingPermission")
    private fun requestFreshFix(reason: String) {
        // Every path below clears this flag, so one finished request always lets the next one
        // through.
        if (isPrimingFix) {
            Log.d(TAG, "LocationReporter: a cold fix is already on its way ($reason)")
            return
        }
        isPrimingFix = true
        // This may measure for a full interval (240000 ms), because there is no cached fix to fall
        // back on.
        val request = CurrentLocationRequest.Builder()
            .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
            .setDurationMillis(REPORT_INTERVAL_MS)
            .setMaxUpdateAgeMillis(FIX_TIMEOUT_MS)
            .build()
        try {
            // This only fills the alert cache; it never reports.
            fusedLocationClient.getCurrentLocation(request, null)
                .addOnSuccessListener { location ->
                    isPrimingFix = false
                    if (location != null) {
                        Log.d(TAG, "LocationReporter: alert cache primed by a cold fix ($reason, " +
                            "accuracy=${location.accuracy}m)")
                        lastKnown = location
                        onLocation(location)
                    } else {
                        Log.w(TAG, "LocationReporter: cold fix came back empty ($reason)")
                    }
                }
                .addOnFailureListener { e ->
                    isPrimingFix = false
                    Log.w(TAG, "LocationReporter: cold fix failed ($reason): ${e.message}")
                }
        } catch (e: SecurityException) {
            isPrimingFix = false
            Log.w(TAG, "LocationReporter: cold fix rejected ($reason)", e)
        }
    }

    /**
     * Fills the alert cache from the platform's cached fix. Without a cached fix, it
     * goes on to ask for a fresh one.
     */
    @SuppressLint("MissingPermission")
    fun primeCache(reason: String) {
        // This does not depend on start(), so the cache can be primed while the reporter is
        // stopped.
        if (!hasLocationPermission()) {
            Log.w(TAG, "LocationReporter: no location permission, alert cache stays cold ($reason)")
            return
        }
        try {
            fusedLocationClient.lastLocation
                .addOnSuccessListener { location ->
                    if (location != null) {
                        Log.d(TAG, "LocationReporter: alert cache primed ($reason, " +
                            "accuracy=${location.accuracy}m)")
                        lastKnown = location
                        onLocation(location)
                    } else {
                        requestFreshFix(reason)
                    }
                }
        } catch (e: SecurityException) {
            Log.w(TAG, "LocationReporter: cache priming rejected ($reason)", e)
        }
    }

    /**
     * Reports the guard's position right away instead of waiting for the next tick.
     */
    fun reportNow() {
        // A no-op until start() has succeeded, so reportNow cannot upload while the reporter is
        // stopped.
        if (!isRunning) return
        reportBestKnown()
    }

    @SuppressLint("MissingPermission")
    fun start() {
        if (isRunning) return
        if (!hasLocationPermission()) {
            // Without permission the position cache stays cold, so surface that
            // instead of running silently.
            Log.w(TAG, "LocationReporter: no location permission, position stays cold")
            return
        }

        // Updates come every 240000 ms and no more often than every 120000 ms. An early coarse fix
        // is delivered rather than held back.
        val request = LocationRequest.Builder(PRIORITY, REPORT_INTERVAL_MS)
            .setMinUpdateIntervalMillis(REPORT_INTERVAL_MS / 2)
            .setWaitForAccurateLocation(false)
            .build()

        try {
            // The callback runs on the main thread. isRunning is set only after this call
            // succeeds, so a failed start can be retried.
            fusedLocationClient.requestLocationUpdates(request, locationCallback, context.mainLooper)
            isRunning = true
            markReporting(true)
            // The delay comes first, so the first timed report arrives one full interval after
            // start; reportNow reports sooner.
            reportJob = scope.launch {
                while (isActive) {
                    delay(REPORT_INTERVAL_MS)
                    reportBestKnown()
                }
            }
            Log.d(TAG, "LocationReporter: started (every ${REPORT_INTERVAL_MS / 1000}s)")
        } catch (e: Exception) {
            Log.e(TAG, "LocationReporter: could not start location updates", e)
        }
    }

    fun stop() {
        if (!isRunning) return
        // Clearing lastKnown means a later start never falls back to a position from the previous
        // run.
        isRunning = false
        markReporting(false)
        reportJob?.cancel()
        reportJob = null
        lastKnown = null
        try {
            fusedLocationClient.removeLocationUpdates(locationCallback)
        } catch (e: Exception) {
            Log.e(TAG, "LocationReporter: could not stop location updates", e)
        }
        Log.d(TAG, "LocationReporter: stopped")
    }

    companion object {
        /**
         * Used as the maximum age of a cached fix that a current-location request may return.
         */
        private const val FIX_TIMEOUT_MS = 30_000L
        private const val TAG = "ElmeVex"

        /**
         * 240000 ms (four minutes), which sets the update rate, the report timer and the
         * stale-fix threshold.
         */
        private val REPORT_INTERVAL_MS = PatrolSyncConstants.LOCATION_REPORT_INTERVAL_MS

        /** Fix priority for reporting. */
        private val PRIORITY = Priority.PRIORITY_BALANCED_POWER_ACCURACY

        /** How old a fix we claim to report can be before we warn about it. */
        private val STALE_FIX_WARN_MS = REPORT_INTERVAL_MS * 2
    }
}
