/*
 * Runs a process-wide guard that lazily builds one shared set of detectors and a separate patrol
 * track facade, wired through replaceable function properties that callers can reassign. Starting
 * either layer first builds the components through ensureComponents, which initializes MMKV and
 * the service locator when nothing else did. The first start of a layer also primes the location
 * cache, schedules owed sync work, asks for a clock check and tests the patrol deadline. The
 * shake, vandalism and SIM detectors report through AlertDispatcher, whose enqueue callback writes
 * a queue row and schedules SyncWorker. Layer flags, starts and stops are synchronized on the
 * object, while background checks run on a supervisor scope.
 */
package com.elmevex.guard

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.SensorManager
import android.location.Location
import android.os.Build
import android.util.Log

import androidx.core.content.ContextCompat

import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import com.elmevex.SyncWorker
import com.elmevex.di.ServiceLocator
import com.elmevex.gps.GpsFacade
import com.elmevex.gps.GpsTrackingManager
import com.elmevex.shake.AlertDispatcher
import com.elmevex.shake.AlertManager
import com.elmevex.shake.VandalismDetector
import com.elmevex.shared.PatrolSyncConstants
import com.elmevex.shared.TimeUtils
import com.elmevex.sim.SimCardMonitor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The persistent guard, in two layers.
 *
 * The guard layer runs shake and vandalism detection, the presence layer
 * watches the SIM cards. Both share one set of detectors and one location
 * reporter, and the reporter stops only when both layers are off.
 *
 * It also resumes the patrol track and drops a patrol that has run out.
 */

object GuardCore {

    /**
     * MMKV id of the multi-process patrol store, read by the default activePatrolIdProvider and
     * handed to ServiceLocator.init in locator.
     */
    private const val STORE_ID = "patrol-sync"

    private const val TAG = "ElmeVex"

    /**
     * SupervisorJob keeps one failing child from cancelling the scope, so later calibration,
     * deadline and track coroutines still launch and run.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * Set on the first successful build and never cleared, so stopping both layers keeps the same
     * instances for the next start.
     */
    private var components: Components? = null

    /** Which layer is up right now. */
    private var guardLayerOn = false
    private var presenceLayerOn = false

    fun isGuardLayerOn(): Boolean = guardLayerOn

    fun isPresenceLayerOn(): Boolean = presenceLayerOn

    /** Reads the active patrol from the patrol storage. */
    @Volatile
    var activePatrolIdProvider: () -> String? = {
        try {
            // Any throwable yields null, which every caller here treats as no active patrol.
            MMKV.mmkvWithID(STORE_ID, MMKV.MULTI_PROCESS_MODE)?.decodeString("active_patrol_id")
        } catch (t: Throwable) {
            null
        }
    }

    /**
     * Pair order is longitude, then latitude; null until LocationReporter delivers a first fix
     * into cachedFix.
     */
    @Volatile
    var locationProvider: () -> Pair<Double, Double>? = {
        cachedFix?.let { Pair(it.longitude, it.latitude) }
    }

    /**
     * AlertDispatcher, AlertManager and GpsTrackingManager reach this through wrapper lambdas that
     * read it at call time, so reassigning it later still reaches all of them.
     */
    @Volatile
    var eventEmitter: ((String, Map<String, Any?>) -> Unit) = { _, _ -> }

    /** Told when the alert countdown starts. Default does nothing. */
    @Volatile
    var onCountdownStarted: () -> Unit = {}

    /**
     * Called after cachedFix is updated, for each fix LocationReporter delivers.
     */
    @Volatile
    var onLocationFix: ((Location) -> Unit) = { _ -> }

    /** Whether the patrol track is being written right now. */
    @Volatile
    var isTrackingActive: () -> Boolean = { trackFacade?.isTracking ?: false }

    /**
     * Null while no track facade has been built.
     */
    @Volatile
    var lastTrackPointAt: () -> Long? = { trackFacade?.lastPointTime }

    /** Told when the patrol ran out and was dropped from here. */
    @Volatile
    var onPatrolExpired: ((String) -> Unit) = { _: String -> }

    /** Told when a track tail was queued for delivery. */
    @Volatile
    var onTrackTailQueued: () -> Unit = {}

    /**
     * Assigned only by track(); volatile because tracking callbacks and dropPatrol read it from
     * other threads.
     */
    @Volatile
    private var trackFacade: GpsFacade? = null

    /**
     * These three getters return null until a layer start has built the components.
     */
    val alertDispatcher: AlertDispatcher? get() = components?.alertDispatcher

    val alertManager: AlertManager? get() = components?.alertManager

    val locationReporter: LocationReporter? get() = components?.locationReporter

    /** The last fix seen, ready to hand over. */
    @Volatile
    private var cachedFix: Location? = null

    /** Set once the clock calibration was asked; cleared again when it did not succeed. */
    @Volatile
    private var clockCalibrationAsked = false

    /**
     * The flag is set before launching, so repeat calls while the health check runs do nothing; a
     * false result or an exception clears it, and the next layer start tries again.
     */
    private fun calibrateClock() {
        if (clockCalibrationAsked) return
        clockCalibrationAsked = true
        scope.launch {
            val online = try {
                ServiceLocator.instance.backgroundHttpClient.healthCheck()
            } catch (t: Throwable) {
                Log.w(TAG, "GuardCore: clock calibration skipped: ${t.message}")
                false
            }
            // Asked again next time when it did not succeed.
            if (!online) clockCalibrationAsked = false
        }
    }

    /** Drops the active patrol when its deadline has passed. */
    fun dropExpiredPatrol(context: Context, ignoreStatus: Boolean = false) {
        // Runs off the caller's thread; a missing active patrol, missing stored details or no
        // reason from PatrolExpiry ends the check without dropping anything.
        scope.launch {
            try {
                val patrolId = activePatrolIdProvider() ?: return@launch
                val stored = storedPatrol(patrolId) ?: return@launch
                // With ignoreStatus the status is passed as null, leaving the autoFinishAt
                // deadline against the current time to decide; the track manager's expiry callback
                // uses this.
                val reason = PatrolExpiry.reasonToDrop(
                    if (ignoreStatus) null else stringOrNull(stored, "status"),
                    stringOrNull(stored, "autoFinishAt"),
                    TimeUtils.nowMs(),
                ) ?: return@launch
                dropPatrol(context, patrolId, reason)
            } catch (t: Throwable) {
                Log.w(TAG, "GuardCore: could not check the patrol deadline", t)
            }
        }
    }

    /**
     * Drops a patrol only while it is still the active one, so a stale or repeated call for an old
     * id does nothing.
     */
    fun dropPatrol(context: Context, patrolId: String, reason: String) {
        val storage = try {
            ServiceLocator.instance.patrolSyncStorage
        } catch (t: Throwable) {
            null
        }
        // Storage that cannot be reached also ends here without any change.
        if (storage == null || storage.decodeString("active_patrol_id") != patrolId) return
        Log.d(TAG, "GuardCore: patrol $patrolId is over ($reason), dropping patrol mode")
        // The key is cleared before the track stops, so a later activePatrolIdProvider read no
        // longer returns this patrol.
        storage.removeValueForKey("active_patrol_id")
        trackFacade?.stopTracking(patrolId)
        GuardService.setLocationTracking(context.applicationContext, false)
        onPatrolExpired(patrolId)
    }

    /** Writes the row and schedules a sync. */
    private fun enqueue(context: Context, type: String, patrolId: String, payload: String, priority: String): String? =
        try {
            // Returns the new row id, or null when writing or scheduling throws; the error is
            // logged, not rethrown, so the dispatcher callback gets null instead of an exception.
            val id = ServiceLocator.instance.queueStorage.enqueueSync(type, patrolId, payload, priority)
            SyncWorker.scheduleOneTime(context)
            id
        } catch (t: Throwable) {
            Log.e(TAG, "GuardCore: failed to queue $type", t)
            null
        }

    /**
     * Unlike enqueue, failures propagate to the GpsTrackingManager caller, and onTrackTailQueued
     * runs only after both the write and the scheduling succeed.
     */
    private fun queueTrackTail(context: Context, patrolId: String, payload: String) {
        ServiceLocator.instance.queueStorage.enqueueSync("gps_track_batch", patrolId, payload, "low")
        SyncWorker.scheduleOneTime(context)
        onTrackTailQueued()
    }

    /** Schedules a sync when an alert or a track is still waiting in the queue. */
    private fun resumeOwedDelivery(context: Context) {
        // The application context is captured before launching so the coroutine keeps no
        // shorter-lived context.
        val application = context.applicationContext
        scope.launch {
            try {
                val queue = ServiceLocator.instance.queueStorage
                // Either kind of undelivered row is enough to schedule one sync.
                if (queue.hasUndeliveredAlerts() || queue.hasUndeliveredTracks()) {
                    Log.d(TAG, "GuardCore: an alert or a track is still undelivered, scheduling a sync")
                    SyncWorker.scheduleOneTime(application)
                }
            } catch (t: Throwable) {
                Log.w(TAG, "GuardCore: could not check the queue for owed work", t)
            }
        }
    }

    /**
     * The instances are published together in one assignment, so components is either null or
     * complete.
     */
    private class Components(
        val alertDispatcher: AlertDispatcher,
        val alertManager: AlertManager,
        val vandalismDetector: VandalismDetector,
        val simCardMonitor: SimCardMonitor,
        val locationReporter: LocationReporter,
    )

    /** Builds the detectors once and keeps them for both layers. */
    private fun ensureComponents(context: Context): Components? {
        /**
         * Only the synchronized startGuardLayer and startPresenceLayer call this, so two threads
         * cannot build two sets.
         */
        components?.let { return it }

        val application = context.applicationContext
        val storage = locator(application)
        if (storage == null) {
            Log.e(TAG, "GuardCore: could not reach storage, detectors stay down")
            return null
        }

        /**
         * Providers are wrapped in lambdas rather than passed as values, so later reassignment of
         * the GuardCore properties takes effect inside the dispatcher.
         */
        val dispatcher = AlertDispatcher(
            gson = storage.gson,
            activePatrolIdProvider = { activePatrolIdProvider() },
            locationProvider = { locationProvider() },
            enqueue = { type, patrolId, payload, priority ->
                enqueue(application, type, patrolId, payload, priority)
            },
            eventEmitter = { name, payload -> eventEmitter(name, payload) },
        )

        /**
         * onAlertReady dispatches ALARM with the coordinates it receives and false; other alert
         * events go straight to eventEmitter.
         */
        val alertManager = AlertManager(
            context = application,
            onAlertReady = { longitude, latitude -> dispatcher.dispatch("ALARM", longitude, latitude, false) },
            onAlertEvent = { name, payload ->
                if (name == "onAlertCountdownStarted") {
                    // Have a fresh fix ready before the alert goes out.
                    components?.locationReporter?.primeCache("countdown started")
                    onCountdownStarted()
                }
                eventEmitter(name, payload)
            },
        )
        /**
         * Also wrapped, so AlertManager sees a reassigned locationProvider.
         */
        alertManager.locationProvider = { locationProvider() }

        val sensorManager = application.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        /**
         * VANDALISM is dispatched without coordinates, unlike ALARM.
         */
        val vandalismDetector = VandalismDetector(sensorManager) { dispatcher.dispatch("VANDALISM") }

        val simMonitor = SimCardMonitor(
            context = application,
            onSimRemoved = { dispatcher.dispatch("SIM_CARD_REMOVED") },
            onSimInserted = { dispatcher.dispatch("SIM_CARD_INSERTED") },
        )
        // The known SIM slots are kept in storage as "slot:present" pairs.
        simMonitor.loadKnownSlots = { loadKnownSlots(storage) }
        /**
         * Example: slots {1=false, 0=true} encode as "0:1,1:0"; sorting by slot makes the same map
         * always give the same string.
         */
        simMonitor.saveKnownSlots = { slots ->
            val encoded = slots.entries.sortedBy { it.key }
                .joinToString(",") { "${it.key}:${if (it.value) 1 else 0}" }
            storage.defaultStorage.encode("sim.known_slots", encoded)
        }

        // Reports the device location and caches each fix.
        val locationReporter = LocationReporter(
            context = application,
            defaultMmkv = storage.defaultStorage,
            gson = storage.gson,
            scope = scope,
            onLocation = { fix ->
                cachedFix = fix
                onLocationFix(fix)
            },
            isTrackingActive = { isTrackingActive() },
            lastTrackPointAt = { lastTrackPointAt() },
        )

        return Components(dispatcher, alertManager, vandalismDetector, simMonitor, locationReporter)
            .also { components = it }
    }

    /** Reads the stored SIM slots; null when nothing is stored or the entry does not parse. */
    private fun loadKnownSlots(storage: ServiceLocator): Map<Int, Boolean>? {
        // Example: "0:1,1:0" parses to {0=true, 1=false}; any value other than "1" counts as
        // false.
        val raw = storage.defaultStorage
            .decodeString("sim.known_slots") ?: return null
        // An entry without a colon or with a non-numeric slot throws, and the whole result becomes
        // null rather than a partial map; empty entries, such as from a trailing comma, are
        // skipped.
        return try {
            raw.split(",")
                .filter { it.isNotEmpty() }
                .associate { entry ->
                    val parts = entry.split(":")
                    Integer.parseInt(parts[0]) to (parts[1] == "1")
                }
        } catch (t: Throwable) {
            null
        }
    }

    /** Before Android 10 the foreground location permission covers the background too. */
    private fun hasBackgroundLocation(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /** Initializes the locator when nothing did yet. */
    private fun locator(context: Context): ServiceLocator? = try {
        // A ready locator is reused; otherwise MMKV is initialized here and the locator built from
        // the patrol and default stores, and a null store or any exception returns null, which
        // callers treat as storage unreachable.
        if (ServiceLocator.isInitialized()) {
            ServiceLocator.instance
        } else {
            MMKV.initialize(context)
            val patrol = MMKV.mmkvWithID(STORE_ID, MMKV.MULTI_PROCESS_MODE)
            val default = MMKV.defaultMMKV()
            if (patrol == null || default == null) null else ServiceLocator.init(context, patrol, default)
        }
    } catch (t: Throwable) {
        null
    }

    private fun objectOrNull(json: JsonObject, key: String): JsonObject? =
        json.get(key)?.takeIf { it.isJsonObject }?.asJsonObject

    /**
     * JSON null gives null; a non-primitive value makes asString throw, which each caller's try
     * block catches.
     */
    private fun stringOrNull(json: JsonObject, key: String): String? =
        json.get(key)?.takeUnless { it.isJsonNull }?.asString

    /**
     * Throws if the locator is not initialized or the stored JSON does not parse; every caller
     * here runs it inside a try block.
     */
    private fun storedPatrol(patrolId: String): JsonObject? {
        val locator = ServiceLocator.instance
        val raw = locator.patrolSyncStorage
            .decodeString(PatrolSyncConstants.PatrolKeys.details(patrolId)) ?: return null
        return locator.gson.fromJson(raw, JsonObject::class.java)
    }

    /** Restarts the track of the active patrol when it is still due and allowed. */
    private fun resumeTrack(context: Context, facade: GpsFacade) {
        // An already running track is left alone, so repeated resumption does not restart it.
        if (facade.isTracking) return
        val patrolId = activePatrolIdProvider() ?: return
        val stored = storedPatrol(patrolId)
        if (stored == null) {
            Log.w(TAG, "GuardCore: no stored details for patrol $patrolId, its track waits for the patrol screen")
            return
        }
        // "schedule" is preferred, with "scheduleSnapshot" as fallback; isGpsControl stays null
        // when neither exists or the value is JSON null.
        val schedule = objectOrNull(stored, "schedule") ?: objectOrNull(stored, "scheduleSnapshot")
        val isGpsControl = schedule?.get("isGpsControl")?.takeUnless { it.isJsonNull }?.asBoolean
        val reason = PatrolExpiry.reasonNotToResumeTrack(
            stringOrNull(stored, "status"),
            stringOrNull(stored, "autoFinishAt"),
            isGpsControl,
            TimeUtils.nowMs(),
        )
        if (reason != null) {
            Log.d(TAG, "GuardCore: not resuming the track of patrol $patrolId ($reason)")
            return
        }
        // The permission is checked last, so only a patrol that would otherwise resume logs about
        // it.
        if (!hasBackgroundLocation(context)) {
            Log.w(TAG, "GuardCore: no background location, the track of patrol $patrolId waits for the patrol screen")
            return
        }
        Log.d(TAG, "GuardCore: resuming the track of patrol $patrolId")
        facade.startTracking(patrolId)
    }

    fun resumePatrolTrack(context: Context) {
        val application = context.applicationContext
        scope.launch {
            try {
                // A null facade means storage was unreachable; stored tails are handed over even
                // when the track itself is not resumed.
                val facade = track(application) ?: return@launch
                resumeTrack(application, facade)
                facade.handOverStoredTails()
            } catch (t: Throwable) {
                Log.w(TAG, "GuardCore: could not resume the patrol track", t)
            }
        }
    }

    /**
     * Null when the patrol is not stored, the field is missing or null, or reading or parsing
     * throws.
     */
    fun scanWindowEndMs(patrolId: String): Long? = try {
        storedPatrol(patrolId)
            ?.let { stringOrNull(it, "scanAllowedUntil") }
            ?.let { TimeUtils.parseIsoMs(it) }
    } catch (t: Throwable) {
        null
    }

    fun primeLocation() {
        // Does nothing until a layer start has built the components.
        components?.locationReporter?.reportNow()
    }

    /** Brings back the layers whose flags are set. */
    @Synchronized
    fun restoreFromFlags(context: Context) {
        // Flags are read from the default MMKV store directly, so this works before ServiceLocator
        // is initialized.
        val storage = try {
            MMKV.initialize(context.applicationContext)
            MMKV.defaultMMKV()
        } catch (t: Throwable) {
            null
        }
        if (storage == null) {
            Log.e(TAG, "GuardCore: no storage, detectors stay down")
            return
        }
        val guardEnabled = storage.decodeBool("guard.enabled", false)
        val presenceEnabled = storage.decodeBool("device.background.enabled", false)
        if (!guardEnabled && !presenceEnabled) {
            Log.d(TAG, "GuardCore: no layer enabled, nothing to restore")
            return
        }
        // Each start builds the components on first use, so when both flags are set the second
        // call reuses them.
        if (presenceEnabled) startPresenceLayer(context)
        if (guardEnabled) startGuardLayer(context)
    }

    @Synchronized
    fun startGuardLayer(context: Context) {
        val components = ensureComponents(context) ?: return
        // Layer work runs only on the off-to-on transition; the flag is set before the detectors
        // start, so a failed start still counts the layer as on and stopGuardLayer still stops
        // both detectors.
        if (!guardLayerOn) {
            guardLayerOn = true
            try {
                components.alertManager.startMonitoring()
            } catch (t: Throwable) {
                Log.e(TAG, "GuardCore: shake detection failed to start", t)
            }
            try {
                components.vandalismDetector.start()
            } catch (t: Throwable) {
                Log.e(TAG, "GuardCore: vandalism detection failed to start", t)
            }
            Log.d(TAG, "GuardCore: guard layer started")
            components.locationReporter.primeCache("guard layer started")
            resumeOwedDelivery(context)
            calibrateClock()
            dropExpiredPatrol(context)
        }
        // Runs on every call, including repeated starts of an already running layer.
        components.locationReporter.start()
    }

    @Synchronized
    fun startPresenceLayer(context: Context) {
        val components = ensureComponents(context) ?: return
        if (!presenceLayerOn) {
            presenceLayerOn = true
            try {
                components.simCardMonitor.startMonitoring()
            } catch (t: Throwable) {
                Log.e(TAG, "GuardCore: SIM monitoring failed to start", t)
            }
            Log.d(TAG, "GuardCore: presence layer started")
            components.locationReporter.primeCache("presence layer started")
            resumeOwedDelivery(context)
            calibrateClock()
            dropExpiredPatrol(context)
        }
        // Same as the guard layer: called on every start, not only on the transition.
        components.locationReporter.start()
    }

    @Synchronized
    fun stopGuardLayer() {
        // A second stop does nothing, so stopReporterIfIdle is reached only on a real transition.
        if (!guardLayerOn) return
        guardLayerOn = false
        components?.let {
            it.alertManager.stopMonitoring()
            it.vandalismDetector.stop()
        }
        stopReporterIfIdle()
        Log.d(TAG, "GuardCore: guard layer stopped")
    }

    @Synchronized
    fun stopPresenceLayer() {
        if (!presenceLayerOn) return
        presenceLayerOn = false
        components?.simCardMonitor?.stopMonitoring()
        stopReporterIfIdle()
        Log.d(TAG, "GuardCore: presence layer stopped")
    }

    /** The location reporter stops only when neither layer runs. */
    private fun stopReporterIfIdle() {
        if (!guardLayerOn && !presenceLayerOn) {
            components?.locationReporter?.stop()
        }
    }

    /** The one patrol track facade, built on first use. */
    @Synchronized
    fun track(context: Context): GpsFacade? {
        // Later calls return the same facade whatever context they pass.
        trackFacade?.let { return it }

        val application = context.applicationContext
        val storage = locator(application)
        if (storage == null) {
            Log.e(TAG, "GuardCore: could not reach storage, no patrol track")
            return null
        }

        val manager = GpsTrackingManager(
            application,
            storage.patrolSyncStorage,
            storage.tokenManager,
            storage.gson,
            { name, params -> eventEmitter(name, params) },
            scanWindowEndMs = { patrolId -> scanWindowEndMs(patrolId) },
            onPatrolExpired = { dropExpiredPatrol(application, true) },
            queueTrackTail = { patrolId, payload -> queueTrackTail(application, patrolId, payload) },
            stopTracking = { patrolId -> trackFacade?.stopTracking(patrolId) },
        )
        return GpsFacade(application, scope, manager).also { trackFacade = it }
    }
}
