/*
 * Coordinates the app's offline patrol work: initialize() builds the sync, media, GPS, guard and
 * connectivity components, and every other public method hands work to one of them. Field work is
 * queued through AtomicOperationsManager into QueueStorage. triggerSync, syncAll and
 * syncPatrolInternal push that queue through SyncEngine and then the media queue, one pass at a
 * time under syncMutex and the isSyncing flag. activePatrolId is the main shared state: it is
 * stored under "active_patrol_id", GuardCore reads it through a provider, and clearAllData clears
 * it. Most members rely on lateinit fields, so initialize() must run first, and events reach the
 * emitter only while listenerCount is above zero.
 */
package com.elmevex.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import com.elmevex.SyncWorker
import com.elmevex.di.ServiceLocator
import com.elmevex.gps.GpsFacade
import com.elmevex.guard.GuardCore
import com.elmevex.guard.GuardService
import com.elmevex.guard.GuardWatchdogWorker
import com.elmevex.shared.HttpClientConfig
import com.elmevex.shared.PatrolHttpClient
import com.elmevex.shared.PatrolSyncConstants
import com.elmevex.shared.QueueStorage
import com.elmevex.shared.TokenManager
import com.elmevex.sync.MediaUploadManager
import com.elmevex.sync.SyncEngine
import com.elmevex.sync.SyncEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Facade over the patrol sync components.
 *
 * It owns the MMKV handles and the event emitter. The work is delegated to:
 * - [GpsFacade] for tracking and the GPS buffer.
 * - [GuardCore] for guard mode, presence, and alert mode.
 * - [SyncEngine] for queue sync.
 * - [AtomicOperationsManager] for patrol operations.
 * - [MediaUploadManager] for media files.
 *
 * This class exposes all public methods and delegates to the sub-services.
 */
class PatrolSyncFacade(
  private val context: Context,
  private val mmkv: MMKV,
  private val defaultMmkv: MMKV,
  private val eventEmitter: EventEmitter
) : SyncEventListener, NetworkConnectivityManager.NetworkConnectivityListener {

  companion object {
    private const val TAG = "ElmeVex"
  }

  // Managers taken from the ServiceLocator.
  private lateinit var tokenManager: TokenManager

  // Sub-services.
  lateinit var queueStorage: QueueStorage
    /**
     * Assigned from the ServiceLocator inside initialize(). Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private set
  /**
   * Nullable because it is created during initialization. NetworkConnectivityManager gets a lambda
   * that reads this field, so it always sees the current client rather than the one that existed
   * when the manager was built.
   */
  private var httpClient: PatrolHttpClient? = null
  /**
   * Set only in initSharedComponents. syncAll and syncPatrol throw if they run before
   * initialize().
   */
  private lateinit var syncEngine: SyncEngine
  /**
   * Set only in initSharedComponents. Every *Atomic method and the visit auto-close go through it.
   */
  private lateinit var atomicOps: AtomicOperationsManager
  /**
   * Unlike the other lateinit fields, callers check ::mediaUploadManager.isInitialized and fall
   * back to "[]", null, false or 0 instead of throwing.
   */
  lateinit var mediaUploadManager: MediaUploadManager
    private set

  // GPS tracking.
  private var gpsFacade: GpsFacade? = null

  // Connectivity.
  private var networkManager: NetworkConnectivityManager? = null

  // Patrol data.
  private lateinit var patrolDataManager: PatrolDataManager

  // Guard layers that are currently up.
  private var isGuardModeOn = false
  /**
   * These flags exist only in memory and make each start/stop call idempotent.
   * releaseGuardServiceIfIdle keeps the guard service running while either flag is true.
   */
  private var isDevicePresenceOn = false

  /**
   * SupervisorJob keeps one failed child, such as a sync pass that throws, from cancelling the
   * scope for later launches. invalidate() cancels the scope.
   */
  private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
  /**
   * Held for the whole of a syncAll or syncPatrolInternal pass, so queue passes never overlap.
   */
  private val syncMutex = Mutex()

  /**
   * startPatrolMode and stopPatrolMode mirror this value in mmkv under "active_patrol_id".
   * GuardCore's onPatrolExpired callback and clearAllData clear only the in-memory value.
   */
  var activePatrolId: String? = null
    private set

  /**
   * Read by triggerSync without the mutex to choose between starting a pass and deferring one. It
   * is set only by compareAndSet inside the mutex, and clearAllData forces it back to false.
   */
  val isSyncing = AtomicBoolean(false)

  /**
   * Set when triggerSync arrives during a pass. The launch loop in triggerSync consumes it with
   * getAndSet(false).
   */
  private val hasPendingRetrigger = AtomicBoolean(false)
  /**
   * Maintained by the owner of the listeners. While it is zero, emitEvent silently drops every
   * event.
   */
  val listenerCount = AtomicInteger(0)

  /**
   * The choice is made once, on first access. If the ServiceLocator is not initialized then, a
   * plain Gson is kept for the facade's lifetime.
   */
  private val gson: Gson by lazy {
    if (ServiceLocator.isInitialized()) ServiceLocator.instance.gson
    else Gson()
  }

  // -------------------------------------------------------------------------
  // Initialization. Singletons are wired together in one clear order.
  // -------------------------------------------------------------------------

  fun initialize() {
    // Unregisters the manager from an earlier initialize() call. initSharedComponents replaces it,
    // so it would otherwise stay registered.
    networkManager?.unregister()

    // Restore the active patrol that survived the restart.
    activePatrolId = mmkv.decodeString("active_patrol_id")?.also {
      // Restored before the components are wired, so restoreBackgroundLayers and the GuardCore
      // providers see the patrol that survived the restart.
      Log.d(TAG, "Restored active patrol from MMKV: $it")
    }

    // Must come before register() and restoreBackgroundLayers, because it creates networkManager
    // and installs the GuardCore callbacks those layers use.
    initSharedComponents()
    // On the first call the manager only exists at this point, so the unregister above was a
    // no-op.
    networkManager?.register()

    // Guard and presence layers come back from their stored flags.
    restoreBackgroundLayers()

    // Hand over the GPS tails stored by the last session.
    scope.launch { gpsFacade?.handOverStoredTails() }
  }

  /**
   * Builds the long-lived components from the ServiceLocator and wires their callbacks.
   */
  private fun initSharedComponents() {
    // tokenManager, gson and queueStorage all come from this locator, so every sub-service shares
    // them.
    val locator = ServiceLocator.init(context, mmkv, defaultMmkv)
    tokenManager = locator.tokenManager
    // Whenever the token manager reports an expired session, the reason sent is always
    // "refresh_token_expired".
    tokenManager.setOnSessionExpired {
      emitEvent("onSessionExpired", mapOf("reason" to "refresh_token_expired"))
    }

    // Network errors seen by the HTTP client are reported to the connectivity manager.
    httpClient = PatrolHttpClient(tokenManager, locator.gson, config = HttpClientConfig.FOREGROUND) {
      // Uses a safe call because this lambda is built before networkManager is assigned on the
      // next statement.
      networkManager?.handleNetworkError()
    }

    // Passes this facade as the listener, so connectivity changes arrive in onConnectivityChanged,
    // onNetworkRecovered and onNetworkTransportChanged.
    networkManager = NetworkConnectivityManager(context, scope, { httpClient }, this)
    queueStorage = locator.queueStorage
    // The !! cannot fail here, because httpClient was assigned just above.
    syncEngine = SyncEngine(httpClient!!, queueStorage, locator.gson, eventListener = this)
    // isOnline and triggerSync are passed as lambdas, so the operations manager reads live
    // connectivity and can start a sync without holding a reference to the facade.
    atomicOps = AtomicOperationsManager(
      mmkv = mmkv,
      queueStorage = queueStorage,
      gson = locator.gson,
      onEvent = { name, params -> emitEvent(name, params) },
      isOnline = { isOnline },
      triggerSync = { triggerSync() }
    )
    mediaUploadManager = MediaUploadManager(
      context = context,
      mmkv = mmkv,
      tokenManager = tokenManager,
      contentResolver = context.contentResolver,
      gson = locator.gson,
      eventEmitter = { name, params -> emitEvent(name, params) },
      isOnlineCheck = { isOnline }
    )

    // GuardCore supplies the GPS facade, if one is available.
    GuardCore.track(context)?.let { gpsFacade = it }
    // refreshPatrolData delegates to this manager, which shares the foreground HTTP client and the
    // facade's event path.
    patrolDataManager = PatrolDataManager(mmkv, locator.gson, httpClient!!) { name, params -> emitEvent(name, params) }

    // GuardCore reads the active patrol and the current location through these providers.
    GuardCore.activePatrolIdProvider = { activePatrolId }
    // Lambdas are installed rather than values, so GuardCore reads the current patrol id and last
    // location on every call.
    GuardCore.locationProvider = { gpsFacade?.lastLocation }

    GuardCore.eventEmitter = { name, params -> emitEvent(name, params) }

    // Prime the alert location when a countdown starts.
    GuardCore.onCountdownStarted = { gpsFacade?.primeAlertLocation() }

    // Location fixes from GuardCore are kept as the standby location.
    GuardCore.onLocationFix = { gpsFacade?.rememberStandbyLocation(it) }
    // Clears the in-memory patrol id only, then tells listeners that this patrol's data changed.
    GuardCore.onPatrolExpired = { patrolId ->
      activePatrolId = null
      emitEvent("onPatrolDataChanged", mapOf("patrolId" to patrolId))
    }
    // Queued track tails trigger a sync.
    GuardCore.onTrackTailQueued = { triggerSync() }

    Log.d(TAG, "Shared components initialized via ServiceLocator")
  }

  /** Re-establishes guard and presence mode from their stored flags. */
  private fun restoreBackgroundLayers() {
    // Both flags are read from defaultMmkv, not mmkv. Presence is restored first, and each start
    // method ignores a repeat call.
    if (defaultMmkv.decodeBool("device.background.enabled", false)) {
      startDevicePresence()
    }
    if (defaultMmkv.decodeBool("guard.enabled", false)) {
      startGuardMode()
    }
  }

  // -------------------------------------------------------------------------
  // Patrol lifecycle
  // -------------------------------------------------------------------------

  fun startPatrolMode(patrolId: String) {
    // Persisted so that initialize() can restore the patrol after a process restart.
    activePatrolId = patrolId
    mmkv.encode("active_patrol_id", patrolId)
    // Prime the alert location as the patrol starts.
    gpsFacade?.primeAlertLocation()
    Log.d(TAG, "Patrol mode started for $patrolId, refreshing its deadlines")
    // The refresh is launched on the scope, so this call returns before the deadlines arrive.
    scope.launch { refreshPatrolData(patrolId) }
  }

  /**
   * Only forgets the patrol id. GPS tracking and queued operations for the patrol are left
   * untouched.
   */
  fun stopPatrolMode() {
    activePatrolId = null
    mmkv.removeValueForKey("active_patrol_id")
  }

  // -------------------------------------------------------------------------
  // Patrol data refresh
  // -------------------------------------------------------------------------

  private suspend fun refreshPatrolData(patrolId: String) {
    patrolDataManager.refreshPatrolData(patrolId)
  }

  // -------------------------------------------------------------------------
  // Sync operations
  // -------------------------------------------------------------------------

  fun triggerSync() {
    // Offline calls do not set hasPendingRetrigger, so the work waits for a later trigger such as
    // onNetworkRecovered.
    if (!isOnline) return
    if (isSyncing.get()) {
      hasPendingRetrigger.set(true)
      return
    }

    // Any number of triggerSync calls made during a pass collapse into at most one follow-up pass,
    // and those made during the follow-up into one more, until a pass ends with none.
    // Two calls that both see isSyncing as false each launch a pass, and syncMutex runs those
    // passes one after the other.
    scope.launch {
      // For example, three calls during one pass set the flag once. The loop then runs exactly one
      // extra syncAll and stops when the flag comes back false.
      syncAll()
      while (hasPendingRetrigger.getAndSet(false) && isOnline) {
        syncAll()
      }
    }
  }

  /**
   * A public suspend entry point that may wait on syncMutex while a patrol sync is running.
   */
  suspend fun syncAll() {
    syncMutex.withLock {
      // Records the start time under "sync_lock_timestamp" in defaultMmkv.
      // releaseForegroundSyncLock writes 0 to end it.
      acquireForegroundSyncLock()
      try {
        // Checked inside the mutex. If isSyncing is already true, the pass is skipped rather than
        // queued.
        if (!isSyncing.compareAndSet(false, true)) return

        try {
          // The operation queue goes first, then media uploads for the active patrol, if the media
          // manager exists.
          syncEngine.syncAll()
          if (::mediaUploadManager.isInitialized) {
            mediaUploadManager.processQueue(activePatrolId)
          }
        } finally {
          // The finally block clears isSyncing even when a step throws, so later passes are not
          // blocked.
          isSyncing.set(false)
          releaseForegroundSyncLock()
        }
      } catch (e: Exception) {
        releaseForegroundSyncLock()
        throw e
      }
    }
  }

  /**
   * The Triple holds (success, synced, failed). Offline, the queue is not touched and the result
   * is (false, 0, 0).
   */
  suspend fun syncPatrol(patrolId: String): Triple<Boolean, Int, Int> {
    if (!isOnline) return Triple(false, 0, 0)
    return syncPatrolInternal(patrolId)
  }

  /**
   * Syncs the patrol's queue first and only then refreshes its patrol data.
   * Open visits are auto-closed when time tracking is on, and those closes are
   * synced as well.
   */
  private suspend fun syncPatrolInternal(patrolId: String): Triple<Boolean, Int, Int> =
    syncMutex.withLock {
      acquireForegroundSyncLock()
      try {
        // A busy sync returns the same (false, 0, 0) as the offline case in syncPatrol.
        if (!isSyncing.compareAndSet(false, true)) return Triple(false, 0, 0)

        try {
          Log.d(TAG, "syncPatrolInternal: starting sync for $patrolId")
          // Local operations are pushed first, so the refresh that follows pulls server state that
          // already includes them.
          val result = syncEngine.syncPatrol(patrolId)
          Log.d(TAG, "syncPatrolInternal: synced=${result.synced}, failed=${result.failed}")

          // autoCloseOpenVisits reads the details cache written by this refresh, so this order
          // must hold.
          refreshPatrolData(patrolId)
          Log.d(TAG, "syncPatrolInternal: refreshed patrol data")

          // Auto-close open visits when time tracking is enabled.
          val autoClosedCount = autoCloseOpenVisits(patrolId)
          Log.d(TAG, "syncPatrolInternal: autoClosedCount=$autoClosedCount")
          if (autoClosedCount > 0) {
            // Sync the auto-close requests, then pull the server state once more
            // so the refreshed cache reflects them.
            val autoCloseResult = syncEngine.syncPatrol(patrolId)
            Log.d(TAG, "syncPatrolInternal: auto-close sync synced=${autoCloseResult.synced}, failed=${autoCloseResult.failed}")
            refreshPatrolData(patrolId)
          }

          // For example, 5 synced in the first pass plus 2 auto-closed visits gives synced = 7.
          // failed comes only from the first pass, and autoCloseResult is only logged.
          Triple(result.success, result.synced + autoClosedCount, result.failed)
        } finally {
          isSyncing.set(false)
          releaseForegroundSyncLock()
        }
      } catch (e: Exception) {
        releaseForegroundSyncLock()
        throw e
      }
    }

  /**
   * Uses a wall-clock timestamp rather than a boolean, so a reader can see when the foreground
   * sync began.
   */
  private fun acquireForegroundSyncLock() {
    defaultMmkv.encode("sync_lock_timestamp", System.currentTimeMillis())
  }

  /**
   * Zero marks that no foreground sync is running.
   */
  private fun releaseForegroundSyncLock() {
    defaultMmkv.encode("sync_lock_timestamp", 0L)
  }

  /**
   * Auto-closes open visits when the patrol's schedule has time tracking enabled.
   * Each open visit becomes a zero-length visit, using `startedAt` for both
   * `startedAt` and `endedAt`.
   * @return the number of visits closed
   */
  private fun autoCloseOpenVisits(patrolId: String): Int {
    // Any parse or type error is logged and reported as 0 closed visits.
    return try {
      // Reads the cached patrol details by the patrol's details key. A missing entry means nothing
      // to close.
      val patrolDataJson = mmkv.decodeString(PatrolSyncConstants.PatrolKeys.details(patrolId))
      Log.d(TAG, "autoCloseOpenVisits: patrolData exists=${patrolDataJson != null}, length=${patrolDataJson?.length ?: 0}")
      if (patrolDataJson == null) return 0

      val patrolData = gson.fromJson(patrolDataJson, JsonObject::class.java)
      // Time tracking is read from the `schedule` object, with
      // `scheduleSnapshot` as a fallback when it is missing or null.
      val schedule = patrolData.get("schedule")?.takeIf { it.isJsonObject }?.asJsonObject
        ?: patrolData.getAsJsonObject("scheduleSnapshot")

      Log.d(TAG, "autoCloseOpenVisits: schedule keys=${patrolData.keySet()}, schedule=$schedule")

      // A missing flag counts as false. A non-boolean value makes asBoolean throw, which the outer
      // catch turns into 0.
      val isTimeTracking = schedule?.get("isTimeTracking")?.asBoolean ?: false
      Log.d(TAG, "autoCloseOpenVisits: isTimeTracking=$isTimeTracking")
      if (!isTimeTracking) return 0

      var closedCount = 0
      // Missing visits return 0. A field that is not an array makes getAsJsonArray throw, which is
      // caught the same way.
      val visits = patrolData.getAsJsonArray("visits") ?: return 0
      Log.d(TAG, "autoCloseOpenVisits: visits count=${visits.size()}")

      for ((visitIndex, visitElement) in visits.withIndex()) {
        val visit = visitElement.asJsonObject

        // Log the first visit's keys for debugging.
        if (visitIndex == 0) {
          Log.d(TAG, "autoCloseOpenVisits: first visit keys=${visit.keySet()}")
        }

        // Visits without an id are skipped.
        val visitId = visit.get("id")?.takeIf { !it.isJsonNull }?.asString ?: continue
        val startedAt = visit.get("startedAt")?.takeIf { !it.isJsonNull }?.asString
        val endedAt = visit.get("endedAt")?.takeIf { !it.isJsonNull }?.asString

        // The checkpoint id comes from the nested checkpoint object, empty if missing.
        val checkpoint = visit.get("checkpoint")
        // The checkpoint id is "" when checkpoint is absent, not an object, or has no id.
        val checkpointId = if (checkpoint != null && checkpoint.isJsonObject) {
          checkpoint.asJsonObject.get("id")?.asString ?: ""
        } else {
          ""
        }

        // Auto-close is always zero-length: endedAt equals startedAt.
        if (startedAt != null && endedAt == null) {
          Log.d(TAG, "Auto-closing open visit $visitId with endedAt=$startedAt")
          // For example, startedAt "T1" with no endedAt queues visitCheckpoint(patrolId, visitId,
          // checkpointId, "T1", "T1").
          atomicOps.visitCheckpoint(patrolId, visitId, checkpointId, startedAt, startedAt)
          closedCount++
        }
      }

      closedCount
    } catch (e: Exception) {
      Log.e(TAG, "Failed to auto-close open visits", e)
      0
    }
  }

  // -------------------------------------------------------------------------
  // Atomic operations
  // -------------------------------------------------------------------------

  fun visitCheckpointAtomic(
    patrolId: String,
    checkpointVisitId: String,
    checkpointId: String,
    visitedAt: String,
    endedAt: String? = null
  ): Map<String, Any?> =
    atomicOps.visitCheckpoint(patrolId, checkpointVisitId, checkpointId, visitedAt, endedAt)

  /**
   * Like the other *Atomic methods, it hands its arguments to AtomicOperationsManager unchanged
   * and returns that manager's result map.
   */
  fun addSensorAtomic(
    patrolId: String,
    checkpointVisitId: String,
    checkpointId: String,
    checkpointName: String,
    sensorId: String,
    sensorName: String,
    value: Double,
    measureUnit: String,
    note: String
  ): Map<String, Any?> = atomicOps.addSensor(
    patrolId, checkpointVisitId, checkpointId, checkpointName, sensorId, sensorName, value, measureUnit, note
  )

  fun addIssueAtomic(
    patrolId: String,
    checkpointVisitId: String,
    checkpointId: String,
    checkpointName: String,
    name: String,
    description: String,
    note: String
  ): Map<String, Any?> = atomicOps.addIssue(
    patrolId, checkpointVisitId, checkpointId, checkpointName, name, description, note
  )

  fun addWorkAtomic(
    patrolId: String,
    checkpointVisitId: String,
    checkpointId: String,
    checkpointName: String,
    name: String,
    description: String,
    note: String
  ): Map<String, Any?> = atomicOps.addWork(
    patrolId, checkpointVisitId, checkpointId, checkpointName, name, description, note
  )

  /**
   * Comments are tied to the visit alone and take no checkpoint id or name.
   */
  fun addCommentAtomic(
    patrolId: String,
    checkpointVisitId: String,
    text: String
  ): Map<String, Any?> = atomicOps.addComment(patrolId, checkpointVisitId, text)

  // -------------------------------------------------------------------------
  // Guard mode
  // -------------------------------------------------------------------------

  fun stopGpsTracking() {
    // Does nothing when GuardCore supplied no GPS facade.
    gpsFacade?.stopTracking()
  }

  fun startGuardMode() {
    // Repeat calls do nothing until stopGuardMode clears the flag.
    if (isGuardModeOn) return
    isGuardModeOn = true

    // The guard service is started before the guard layer.
    ensureGuardService()
    // Hands GuardCore the context so it can bring up the guard layer.
    GuardCore.startGuardLayer(context)
    // Prime the alert location as guard mode starts.
    gpsFacade?.primeAlertLocation()
    Log.d(TAG, "Guard mode started")
  }

  fun stopGuardMode() {
    if (!isGuardModeOn) return
    isGuardModeOn = false

    GuardCore.stopGuardLayer()
    // The guard service stays up if device presence is still on.
    releaseGuardServiceIfIdle()
    Log.d(TAG, "Guard mode stopped")
  }

  fun startDevicePresence() {
    // Like guard mode, presence is idempotent and shares the same guard service.
    if (isDevicePresenceOn) return
    isDevicePresenceOn = true
    ensureGuardService()
    // Presence runs its own GuardCore layer, separate from the guard layer.
    GuardCore.startPresenceLayer(context)
    Log.d(TAG, "Device presence started")
  }

  fun stopDevicePresence() {
    if (!isDevicePresenceOn) return
    isDevicePresenceOn = false
    // The flag is cleared before the layer stops, so releaseGuardServiceIfIdle only sees layers
    // that are still up.
    GuardCore.stopPresenceLayer()
    releaseGuardServiceIfIdle()
    Log.d(TAG, "Device presence stopped")
  }

  /**
   * Reflects this facade's in-memory flag, not GuardCore's own state.
   */
  val isGuardModeActive: Boolean get() = isGuardModeOn

  // Starts the guard service and schedules its watchdog.
  private fun ensureGuardService() {
    try {
      GuardService.start(context)
      // The watchdog is scheduled in both branches, so a failed service start still leaves it
      // scheduled.
      GuardWatchdogWorker.schedule(context)
    } catch (e: Exception) {
      Log.e(TAG, "Could not start guard service", e)
      GuardWatchdogWorker.schedule(context)
    }
  }

  private fun releaseGuardServiceIfIdle() {
    // The watchdog and the service are only released once no layer is up.
    if (isGuardModeOn || isDevicePresenceOn) {
      // A layer is still up, so refresh the guard notification.
      try { GuardService.start(context) } catch (e: Exception) {
        Log.w(TAG, "Could not refresh the guard notification", e)
      }
      return
    }
    // The watchdog is cancelled before the service stops.
    GuardWatchdogWorker.cancel(context)
    GuardService.stop(context)
    Log.d(TAG, "No background layers left, guard service released")
  }

  // -------------------------------------------------------------------------
  // GPS tracking
  // -------------------------------------------------------------------------

  fun startGpsTracking(patrolId: String): Boolean =
    gpsFacade?.startTracking(patrolId) ?: false

  /**
   * False when there is no GPS facade.
   */
  val isGpsTracking: Boolean get() = gpsFacade?.isTracking ?: false

  /**
   * 0 when there is no GPS facade.
   */
  val gpsBufferSize: Int get() = gpsFacade?.bufferSize ?: 0

  /**
   * With no facade this returns true, because there is no buffer to drain.
   */
  suspend fun drainGpsBuffer(): Boolean = gpsFacade?.drainBuffer() ?: true

  // -------------------------------------------------------------------------
  // Shake detection
  // -------------------------------------------------------------------------

  fun startShakeDetection() {
    // Does nothing when GuardCore has no alert manager, although "started" is still logged.
    GuardCore.alertManager?.startMonitoring()
    Log.d(TAG, "Shake detection started")
  }

  fun stopShakeDetection() {
    GuardCore.alertManager?.stopMonitoring()
    Log.d(TAG, "Shake detection stopped")
  }

  /**
   * False when there is no alert manager.
   */
  fun isShakeDetectionActive(): Boolean = GuardCore.alertManager?.isMonitoring ?: false

  // -------------------------------------------------------------------------
  // State helpers
  // -------------------------------------------------------------------------

  fun getPatrolPendingCount(patrolId: String): Int =
    queueStorage.getPendingCountSync(patrolId)

  /**
   * The Triple is ordered (pending, failed, syncing), matching the keys in getQueueStatsMap.
   */
  fun getQueueStats(): Triple<Int, Int, Int> = queueStorage.getStatsSync()

  /**
   * Returns a JSON array string. It is "[]" both when the manager is missing and when reading the
   * queue fails.
   */
  fun getMediaQueue(): String {
    return try {
      if (::mediaUploadManager.isInitialized) {
        gson.toJson(mediaUploadManager.getQueue().map { it.toMap() })
      } else {
        "[]"
      }
    } catch (e: Exception) {
      Log.e(TAG, "Failed to get media queue", e)
      "[]"
    }
  }

  fun hasUnresolvedOperations(): Boolean {
    val stats = queueStorage.getStatsSync()
    // Operations currently being synced also count as unresolved.
    return (stats.first + stats.second + stats.third) > 0
  }

  /**
   * A null patrolId releases failed operations for every patrol. The released count is returned
   * even when offline, and those operations then wait for a later sync.
   */
  fun retryAllFailed(patrolId: String?): Int {
    val releasedCount = queueStorage.retryAllFailedSync(patrolId)
    if (releasedCount > 0 && isOnline) {
      scope.launch {
        // syncPatrolInternal is called directly, skipping syncPatrol's online check, which the
        // condition above already covers.
        if (patrolId != null) syncPatrolInternal(patrolId) else syncAll()
      }
    }
    return releasedCount
  }

  fun cancelOperation(operationId: String): Boolean = queueStorage.cancelSync(operationId)

  fun clearPatrol(patrolId: String) {
    // Clears one patrol's caches, queued operations and uploads, stopping GPS only if it is the
    // active patrol.
    Log.d(TAG, "Clearing patrol data for $patrolId")

    // Remove the patrol's entries from MMKV and the queue.
    mmkv.remove(PatrolSyncConstants.PatrolKeys.data(patrolId))
    mmkv.remove(PatrolSyncConstants.PatrolKeys.details(patrolId))
    mmkv.remove(PatrolSyncConstants.PatrolKeys.visits(patrolId))
    mmkv.remove(PatrolSyncConstants.PatrolKeys.pendingEntries(patrolId))
    mmkv.remove(PatrolSyncConstants.PatrolKeys.pendingSensors(patrolId))
    // The patrol's stored GPS tail is handed over through the GPS facade before the remaining
    // caches are removed.
    gpsFacade?.handOverStoredTail(patrolId)
    mmkv.remove(PatrolSyncConstants.PatrolKeys.checkpointCache(patrolId))
    mmkv.remove(PatrolSyncConstants.PatrolKeys.checkpointCacheTimestamp(patrolId))
    mmkv.remove(PatrolSyncConstants.PatrolKeys.patrolSyncStatus(patrolId))

    // Queued operations for the patrol are deleted, not synced.
    val deleted = queueStorage.clearPatrolOperations(patrolId)
    Log.d(TAG, "Cleared $deleted queue operations for patrol $patrolId")
    if (::mediaUploadManager.isInitialized) {
      // Blocks the calling thread until the patrol's uploads are removed.
      val deletedUploads = mediaUploadManager.clearPatrolUploadsBlocking(patrolId)
      Log.d(TAG, "Cleared $deletedUploads uploads for patrol $patrolId")
    }

    // GPS stops only for the active patrol, and activePatrolId itself is left unchanged.
    if (activePatrolId == patrolId) {
      if (gpsFacade?.isTracking == true) gpsFacade?.stopTracking(patrolId)
    }

    Log.d(TAG, "Patrol $patrolId data cleared")
  }

  /**
   * Defaults to true before the network manager exists, so sync triggers are not blocked then.
   */
  val isOnline: Boolean get() = networkManager?.isOnline ?: true

  /** Re-checks connectivity. */
  suspend fun checkConnectivity(): Boolean =
    networkManager?.checkConnectivity() ?: false

  fun setCurrentEmployeeId(employeeId: String) {
    // Stored in defaultMmkv under "employee.current_id". clearCurrentEmployeeId removes the same
    // key.
    defaultMmkv.encode("employee.current_id", employeeId)
    Log.d(TAG, "Queue now belongs to employee $employeeId")
  }

  /** Clears the employee that owns the queue. */
  fun clearCurrentEmployeeId() {
    defaultMmkv.removeValueForKey("employee.current_id")
    Log.d(TAG, "Queue owner cleared")
  }

  /**
   * Merges the queue counts with mediaUploads and hasMismatch. For example, 0 operations and 3
   * uploads give hasMismatch = true.
   */
  fun countOtherEmployeeData(employeeId: String): Map<String, Any?> {
    val queue = queueStorage.countOtherEmployeeOperations(employeeId)
    val media = if (::mediaUploadManager.isInitialized) mediaUploadManager.countOtherEmployeeUploads(employeeId) else 0
    return queue.toMap() + mapOf(
      "mediaUploads" to media,
      "hasMismatch" to (queue.operations > 0 || media > 0)
    )
  }

  /**
   * Returns the same shape as countOtherEmployeeData, but the counts are for deleted data.
   */
  fun purgeOtherEmployeeData(employeeId: String): Map<String, Any?> {
    val queue = queueStorage.purgeOtherEmployeeOperations(employeeId)
    val media = if (::mediaUploadManager.isInitialized) mediaUploadManager.purgeOtherEmployeeUploads(employeeId) else 0
    return queue.toMap() + mapOf(
      "mediaUploads" to media,
      "hasMismatch" to (queue.operations > 0 || media > 0)
    )
  }

  fun invalidateSession() {
    // The background worker is cancelled first, then the token manager invalidates the session.
    SyncWorker.cancel(context)
    tokenManager.invalidateSession()
    Log.d(TAG, "Sync worker cancelled and session invalidated")
  }

  /** Drops the token manager's per-session state. */
  fun resetSessionState() = tokenManager.resetSessionState()

  fun enableBackgroundSync(enable: Boolean) {
    // Stored in mmkv. onNetworkRecovered reads this same key to decide whether to schedule a
    // one-time sync.
    mmkv.encode("background_sync_enabled", enable)
    if (enable) {
      SyncWorker.schedule(context)
    } else {
      SyncWorker.cancel(context)
    }
  }

  /**
   * Returns null for an unknown id, a missing manager, or an error.
   */
  fun getMediaUploadStatus(uploadId: String): String? {
    return try {
      if (::mediaUploadManager.isInitialized) {
        mediaUploadManager.getUploadStatus(uploadId)?.let { gson.toJson(it.toMap()) }
      } else {
        null
      }
    } catch (e: Exception) {
      Log.e(TAG, "Failed to get upload status", e)
      null
    }
  }

  fun retryMediaUpload(uploadId: String): Boolean {
    return try {
      // Returns false when the manager is missing or the retry throws.
      if (::mediaUploadManager.isInitialized) mediaUploadManager.retryUploadBlocking(uploadId) else false
    } catch (e: Exception) {
      Log.e(TAG, "Failed to retry upload", e)
      false
    }
  }

  fun cancelMediaUpload(uploadId: String): Boolean {
    return try {
      // Returns false when the manager is missing or the cancel throws.
      if (::mediaUploadManager.isInitialized) mediaUploadManager.cancelUploadBlocking(uploadId) else false
    } catch (e: Exception) {
      Log.e(TAG, "Failed to cancel upload", e)
      false
    }
  }

  fun clearCompletedMediaUploads(): Int {
    return try {
      // Returns 0 when the manager is missing or clearing throws.
      if (::mediaUploadManager.isInitialized) mediaUploadManager.clearCompletedBlocking() else 0
    } catch (e: Exception) {
      Log.e(TAG, "Failed to clear completed uploads", e)
      0
    }
  }

  fun queueMediaUpload(
    uri: String,
    type: String,
    patrolId: String,
    organizationId: String,
    groupId: String,
    checkpointId: String,
    checkpointVisitId: String,
    checkpointName: String
  ): String? {
    // Returns the id produced by the media manager, or null when it is missing or queueing fails.
    return try {
      if (::mediaUploadManager.isInitialized) {
        mediaUploadManager.queueUploadBlocking(
          uri, type, patrolId, organizationId, groupId, checkpointId,
          checkpointVisitId, checkpointName
        )
      } else {
        Log.e(TAG, "Media upload manager not initialized")
        null
      }
    } catch (e: Exception) {
      Log.e(TAG, "Failed to queue media upload", e)
      null
    }
  }

  fun processMediaQueue() {
    // Fire-and-forget; failures are only logged, and the caller gets no result.
    scope.launch {
      try {
        if (::mediaUploadManager.isInitialized) {
          mediaUploadManager.processQueue(activePatrolId)
        }
      } catch (e: Exception) {
        Log.e(TAG, "Failed to process media queue", e)
      }
    }
  }

  fun clearAllData() {
    // Ends the session but leaves the operation queues in place. Device presence is not stopped
    // here.
    Log.d(TAG, "Ending session, keeping unsynced work...")
    activePatrolId = null
    // Guard mode stops before GPS, so the guard layer goes down while a location source still
    // exists.
    stopGuardMode()

    // Hand over the GPS tails still held, then stop tracking.
    gpsFacade?.let { f ->
      f.handOverAllTails()
      // Tails are handed over before tracking stops.
      if (f.isTracking) {
        f.stopTracking()
        Log.d(TAG, "Stopped GPS tracking during clearAllData")
      }
    }

    // Background sync is cancelled here and its preference key is removed below.
    SyncWorker.cancel(context)
    Log.d(TAG, "Cancelled background sync worker")

    if (::mediaUploadManager.isInitialized) {
      mediaUploadManager.endSession()
    }

    // Only these fixed keys are removed from mmkv, plus the prefixed ones below.
    mmkv.remove("background_sync_enabled")
    mmkv.remove("active_patrol_id")
    mmkv.remove("sync_lock_timestamp")
    mmkv.remove("last_background_sync")

    // allKeys may return null, which is treated as empty.
    val allKeys = mmkv.allKeys() ?: emptyArray()
    // For example, "patrol.x" and "gps.y" are removed, while keys without these prefixes stay.
    val patrolKeys = allKeys.filter { key ->
      key.startsWith("patrol.") ||
      key.startsWith("dictionary.") ||
      key.startsWith("gps.")
    }
    patrolKeys.forEach { key -> mmkv.remove(key) }
    Log.d(TAG, "Cleared ${patrolKeys.size} cache keys from MMKV, queues left intact")

    // Forces isSyncing to false without taking syncMutex.
    isSyncing.set(false)
    Log.d(TAG, "Session ended")
  }

  fun isIgnoringBatteryOptimizations(): Boolean {
    // Asks the PowerManager whether this package is exempt from battery optimizations.
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    return powerManager.isIgnoringBatteryOptimizations(context.packageName)
  }

  fun requestIgnoreBatteryOptimizations() {
    if (isIgnoringBatteryOptimizations()) return

    // FLAG_ACTIVITY_NEW_TASK is required because the context here may not be an Activity.
    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
      data = Uri.parse("package:${context.packageName}")
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    try {
      context.startActivity(intent)
    } catch (e: Exception) {
      // If the per-app exemption dialog cannot open, the general battery optimization list opens
      // instead.
      Log.w(TAG, "Battery optimization dialog unavailable, opening the settings list", e)
      try {
        context.startActivity(
          Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
      } catch (e2: Exception) {
        Log.e(TAG, "Could not open battery optimization settings", e2)
      }
    }
  }

  /**
   * A failing step ends the teardown silently, and any later steps are skipped.
   */
  fun invalidate() {
    try {
      // Unregisters from connectivity changes first, then cleans up uploads and cancels the scope,
      // after which scope.launch starts nothing.
      networkManager?.unregister()
      if (::mediaUploadManager.isInitialized) {
        mediaUploadManager.cleanup()
      }
      scope.cancel()
    } catch (e: Exception) { }
  }

  // -------------------------------------------------------------------------
  // Events are only emitted while listeners are registered
  // -------------------------------------------------------------------------

  private fun emitEvent(eventName: String, params: Map<String, Any?>) {
    // The params map is already built before this check, including any queue stats read.
    if (listenerCount.get() > 0) {
      eventEmitter.emit(eventName, params)
    }
  }

  // -------------------------------------------------------------------------
  // SyncEventListener
  // -------------------------------------------------------------------------

  override fun onSyncStart(patrolId: String?) {
    // buildMap leaves out patrolId when it is null, rather than storing a null value.
    emitEvent("onSyncStart", buildMap { if (patrolId != null) put("patrolId", patrolId) })
  }

  override fun onSyncComplete(patrolId: String?, synced: Int, failed: Int) {
    emitEvent("onSyncComplete", buildMap {
      if (patrolId != null) put("patrolId", patrolId)
      put("synced", synced)
      put("failed", failed)
      // Queue stats are read from storage at the moment the event is built.
      put("queueStats", getQueueStatsMap())
    })
  }

  override fun onOperationSynced(operationId: String, type: String, patrolId: String) {
    emitEvent("onOperationSynced", mapOf(
      "operationId" to operationId,
      "type" to type,
      "patrolId" to patrolId,
      "queueStats" to getQueueStatsMap()
    ))
  }

  override fun onOperationFailed(
    operationId: String,
    type: String,
    patrolId: String,
    error: String,
    dropped: Boolean,
    errorCode: String?
  ) {
    emitEvent("onOperationFailed", buildMap {
      put("operationId", operationId)
      put("type", type)
      put("patrolId", patrolId)
      put("error", error)
      put("dropped", dropped)
      // As with patrolId elsewhere, errorCode is left out rather than sent as null.
      if (errorCode != null) put("errorCode", errorCode)
      put("queueStats", getQueueStatsMap())
    })
  }

  /**
   * Maps the Triple positions to pending, failed and syncing.
   */
  private fun getQueueStatsMap(): Map<String, Int> {
    val stats = queueStorage.getStatsSync()
    return mapOf(
      "pending" to stats.first,
      "failed" to stats.second,
      "syncing" to stats.third
    )
  }

  // -------------------------------------------------------------------------
  // NetworkConnectivityListener
  // -------------------------------------------------------------------------

  override fun onConnectivityChanged(isOnline: Boolean) {
    // GPS learns the new state before listeners are told.
    updateGpsOnlineStatus(isOnline)
    emitEvent("onConnectivityChange", mapOf("isOnline" to isOnline))
  }

  override fun onNetworkRecovered() {
    // Schedule a one-time background sync when background sync is enabled.
    if (mmkv.decodeBool("background_sync_enabled", false)) {
      // A one-time background sync is scheduled only when background sync is enabled.
      SyncWorker.scheduleOneTime(context)
    }
    // The network is back, so prime a fresh location fix.
    GuardCore.primeLocation()
    // Calls syncAll directly, skipping triggerSync. If a pass is already running, this one waits
    // on the mutex and then runs.
    scope.launch { syncAll() }
  }

  /**
   * The network stayed up but changed its transport, so everything is synced again.
   */
  override fun onNetworkTransportChanged() {
    // A full sync is also launched when the transport changes while the network stays up.
    scope.launch { syncAll() }
  }

  private fun updateGpsOnlineStatus(isOnline: Boolean) {
    // Does nothing when there is no GPS facade.
    gpsFacade?.setOnline(isOnline)
  }
}
