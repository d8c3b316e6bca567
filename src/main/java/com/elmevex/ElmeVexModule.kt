/*
 * Exposes a patrol-sync engine to React Native JavaScript by passing each bridge call to a
 * PatrolSyncFacade built at construction on two MMKV stores. Patrol writes and other awaitable
 * calls run on an IO coroutine scope and resolve their promise with a map or value instead of
 * rejecting, while getters and toggles call the facade directly on the caller's thread. Events
 * from the facade go out through the device event emitter only while the JS listener count kept by
 * addListener and removeListeners is above zero. Host resume can start a sync and media upload,
 * and invalidate unregisters the lifecycle listener, shuts down the facade and cancels the scope.
 */
package com.elmevex

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.tencent.mmkv.MMKV
import com.elmevex.ElmeVexModuleKt.toWritableMap
import com.elmevex.core.PatrolSyncFacade
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The same NAME constant feeds this annotation and getName, so the two registrations cannot drift
 * apart.
 */
@ReactModule(name = ElmeVexModule.NAME)
class ElmeVexModule(
  private val reactContext: ReactApplicationContext
) : NativeElmeVexSpec(reactContext), LifecycleEventListener {

  companion object {
    const val NAME = "ElmeVex"
    private const val TAG = "ElmeVex"
  }

  /**
   * SupervisorJob keeps one failed launch from cancelling the others that share this scope; the
   * scope lives until invalidate cancels it.
   */
  private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

  private val facade: PatrolSyncFacade

  // ── Init ───────────────────────────────────────────────────────────

  init {
    // MMKV has to be initialized before mmkvWithID or defaultMMKV is called, so this line must
    // stay first.
    MMKV.initialize(reactContext)
    // MULTI_PROCESS_MODE lets other processes of the app open the same "patrol-sync" store.
    val mmkv = MMKV.mmkvWithID("patrol-sync", MMKV.MULTI_PROCESS_MODE)
    val defaultMmkv = MMKV.defaultMMKV()

    // The facade reports events as a name plus plain params; this callback converts the params
    // with toWritableMap and sends them through sendEvent, which applies the listener-count gate.
    facade = PatrolSyncFacade(
      reactContext,
      mmkv,
      defaultMmkv,
      { eventName, params -> sendEvent(eventName, toWritableMap(params)) }
    )
    // Called before the lifecycle listener is registered, so onHostResume never reaches a facade
    // that has not been initialized.
    facade.initialize()

    reactContext.addLifecycleEventListener(this)
  }

  // ── Cleanup ────────────────────────────────────────────────────────

  override fun invalidate() {
    // Order: unregister from lifecycle events first, then shut down the facade, then cancel the
    // scope, which stops coroutines that are still running.
    super.invalidate()
    // Unregistered here, not on host destroy: a recreated activity on the same context still
    // brings onHostResume to this module.
    reactContext.removeLifecycleEventListener(this)
    facade.invalidate()
    scope.cancel()
  }

  // ── Event Emission Helper ──────────────────────────────────────────

  private fun sendEvent(eventName: String, payload: WritableMap) {
    // listenerCount is shared with the facade; while it is zero, events are dropped rather than
    // queued, and a null JS module also drops the event.
    if (facade.listenerCount.get() > 0) {
      reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        ?.emit(eventName, payload)
    }
  }

  // ── LifecycleEventListener ─────────────────────────────────────────

  override fun onHostResume() {
    // Read once so the null check, the log and the branch all use the same patrol id.
    val activePatrolId = facade.activePatrolId
    // With an active patrol, sync and media upload run whether or not the device is online; with
    // no patrol they run only when online, and then sync runs only if operations are still
    // unresolved; offline with no patrol does nothing.
    if (activePatrolId != null) {
      Log.d(TAG, "App resumed with active patrol $activePatrolId, triggering sync")
      facade.triggerSync()
      facade.processMediaQueue()
    } else if (facade.isOnline) {
      if (facade.hasUnresolvedOperations()) {
        facade.triggerSync()
      }
      facade.processMediaQueue()
    }
  }

  override fun onHostPause() {
    // Nothing needed
  }

  override fun onHostDestroy() {
    // Nothing needed; invalidate unregisters the listener.
  }

  // ── TurboModule Spec Implementation ────────────────────────────────

  override fun getName(): String = NAME

  // ── Atomic Patrol Operations ───────────────────────────────────────

  override fun visitCheckpoint(
    patrolId: String,
    checkpointVisitId: String,
    checkpointId: String,
    visitedAt: String,
    endedAt: String?,
    promise: Promise
  ) {
    // Shared pattern for the atomic writes: the facade runs on IO, and the promise is resolved on
    // Main with success plus entryId and error when these are Strings; a thrown exception also
    // resolves, with success false, so JS never gets a rejection.
    scope.launch {
      try {
        val result = facade.visitCheckpointAtomic(
          patrolId, checkpointVisitId, checkpointId, visitedAt, endedAt
        )
        withContext(Dispatchers.Main) {
          promise.resolve(Arguments.createMap().apply {
            // A missing or non-Boolean "success" entry counts as false, e.g. a result of
            // {entryId="x"} resolves as {success=false, entryId="x"}.
            putBoolean("success", result["success"] as? Boolean ?: false)
            (result["entryId"] as? String)?.let { putString("entryId", it) }
            (result["error"] as? String)?.let { putString("error", it) }
          })
        }
      } catch (e: Exception) {
        withContext(Dispatchers.Main) {
          promise.resolve(Arguments.createMap().apply {
            putBoolean("success", false)
            // An exception with a null message still gives JS a non-empty error string.
            putString("error", e.message ?: "Unknown error")
          })
        }
      }
    }
  }

  override fun addComment(
    patrolId: String,
    checkpointVisitId: String,
    text: String,
    promise: Promise
  ) {
    // Same resolve-never-reject handling as visitCheckpoint, for a comment on a checkpoint visit.
    scope.launch {
      try {
        val result = facade.addCommentAtomic(patrolId, checkpointVisitId, text)
        withContext(Dispatchers.Main) {
          promise.resolve(Arguments.createMap().apply {
            putBoolean("success", result["success"] as? Boolean ?: false)
            (result["entryId"] as? String)?.let { putString("entryId", it) }
            (result["error"] as? String)?.let { putString("error", it) }
          })
        }
      } catch (e: Exception) {
        withContext(Dispatchers.Main) {
          promise.resolve(Arguments.createMap().apply {
            putBoolean("success", false)
            putString("error", e.message ?: "Unknown error")
          })
        }
      }
    }
  }

  /**
   * Same result mapping as the other atomic writes; checkpointName travels with the issue along
   * with checkpointId.
   */
  override fun addIssue(
    patrolId: String,
    checkpointVisitId: String,
    checkpointId: String,
    checkpointName: String,
    name: String,
    description: String,
    note: String,
    promise: Promise
  ) {
    scope.launch {
      try {
        val result = facade.addIssueAtomic(
          patrolId, checkpointVisitId, checkpointId, checkpointName, name, description, note
        )
        withContext(Dispatchers.Main) {
          promise.resolve(Arguments.createMap().apply {
            putBoolean("success", result["success"] as? Boolean ?: false)
            (result["entryId"] as? String)?.let { putString("entryId", it) }
            (result["error"] as? String)?.let { putString("error", it) }
          })
        }
      } catch (e: Exception) {
        withContext(Dispatchers.Main) {
          promise.resolve(Arguments.createMap().apply {
            putBoolean("success", false)
            putString("error", e.message ?: "Unknown error")
          })
        }
      }
    }
  }

  /**
   * value arrives as a JS number (Double) and is passed to the facade unchanged with its
   * measureUnit.
   */
  override fun addSensor(
    patrolId: String,
    checkpointVisitId: String,
    checkpointId: String,
    checkpointName: String,
    sensorId: String,
    sensorName: String,
    value: Double,
    measureUnit: String,
    note: String,
    promise: Promise
  ) {
    scope.launch {
      try {
        val result = facade.addSensorAtomic(
          patrolId, checkpointVisitId, checkpointId, checkpointName,
          sensorId, sensorName, value, measureUnit, note
        )
        withContext(Dispatchers.Main) {
          promise.resolve(Arguments.createMap().apply {
            putBoolean("success", result["success"] as? Boolean ?: false)
            (result["entryId"] as? String)?.let { putString("entryId", it) }
            (result["error"] as? String)?.let { putString("error", it) }
          })
        }
      } catch (e: Exception) {
        withContext(Dispatchers.Main) {
          promise.resolve(Arguments.createMap().apply {
            putBoolean("success", false)
            putString("error", e.message ?: "Unknown error")
          })
        }
      }
    }
  }

  /**
   * Identical flow to addIssue, sent to the facade's work entry path.
   */
  override fun addWork(
    patrolId: String,
    checkpointVisitId: String,
    checkpointId: String,
    checkpointName: String,
    name: String,
    description: String,
    note: String,
    promise: Promise
  ) {
    scope.launch {
      try {
        val result = facade.addWorkAtomic(
          patrolId, checkpointVisitId, checkpointId, checkpointName, name, description, note
        )
        withContext(Dispatchers.Main) {
          promise.resolve(Arguments.createMap().apply {
            putBoolean("success", result["success"] as? Boolean ?: false)
            (result["entryId"] as? String)?.let { putString("entryId", it) }
            (result["error"] as? String)?.let { putString("error", it) }
          })
        }
      } catch (e: Exception) {
        withContext(Dispatchers.Main) {
          promise.resolve(Arguments.createMap().apply {
            putBoolean("success", false)
            putString("error", e.message ?: "Unknown error")
          })
        }
      }
    }
  }

  /**
   * Synchronous: the facade queues the upload on the calling thread, and its nullable String
   * result is returned as it is.
   */
  override fun queueMediaUpload(
    uri: String,
    type: String,
    patrolId: String,
    organizationId: String,
    groupId: String,
    checkpointId: String,
    checkpointVisitId: String,
    checkpointName: String
  ): String? {
    return facade.queueMediaUpload(uri, type, patrolId, organizationId, groupId, checkpointId, checkpointVisitId, checkpointName)
  }

  override fun getMediaQueue(): String {
    return facade.getMediaQueue()
  }

  override fun processMediaQueue() {
    facade.processMediaQueue()
  }

  override fun getMediaUploadStatus(uploadId: String): String? {
    return facade.getMediaUploadStatus(uploadId)
  }

  override fun cancelMediaUpload(uploadId: String): Boolean {
    return facade.cancelMediaUpload(uploadId)
  }

  override fun retryMediaUpload(uploadId: String): Boolean {
    return facade.retryMediaUpload(uploadId)
  }

  override fun clearCompletedMediaUploads(): Double {
    // The facade's integer count is widened to Double because the spec returns JS numbers.
    return facade.clearCompletedMediaUploads().toDouble()
  }

  override fun clearPatrol(patrolId: String) {
    facade.clearPatrol(patrolId)
  }

  override fun getPatrolPendingCount(patrolId: String): Double {
    // Converted to Double for the same reason as clearCompletedMediaUploads.
    return facade.getPatrolPendingCount(patrolId).toDouble()
  }

  // ── GPS Tracking ──────────────────────────────────────────────────

  override fun startGpsTracking(patrolId: String): Boolean {
    return facade.startGpsTracking(patrolId)
  }

  override fun stopGpsTracking() {
    facade.stopGpsTracking()
  }

  override fun isGpsTracking(): Boolean {
    return facade.isGpsTracking
  }

  override fun getGpsBufferSize(): Double {
    return facade.gpsBufferSize.toDouble()
  }

  override fun flushGpsBufferNow(promise: Promise) {
    scope.launch {
      // runCatching catches any Throwable, so a failed drain resolves false instead of rejecting;
      // this resolve happens on the IO thread, with no switch to Main.
      val result = runCatching {
        facade.drainGpsBuffer()
      }.getOrDefault(false)
      promise.resolve(result)
    }
  }

  // ── Shake Detection ───────────────────────────────────────────────

  override fun startShakeDetection() {
    facade.startShakeDetection()
  }

  override fun stopShakeDetection() {
    facade.stopShakeDetection()
  }

  override fun isShakeDetectionActive(): Boolean {
    return facade.isShakeDetectionActive()
  }

  // ── Guard Mode ────────────────────────────────────────────────────

  override fun startGuardMode() {
    facade.startGuardMode()
  }

  override fun stopGuardMode() {
    facade.stopGuardMode()
  }

  override fun isGuardModeActive(): Boolean {
    return facade.isGuardModeActive
  }

  // ── Presence ──────────────────────────────────────────────────────

  override fun startDevicePresence() {
    facade.startDevicePresence()
  }

  override fun stopDevicePresence() {
    facade.stopDevicePresence()
  }

  // ── Session Management ────────────────────────────────────────────

  override fun setCurrentEmployeeId(employeeId: String) {
    facade.setCurrentEmployeeId(employeeId)
  }

  override fun clearCurrentEmployeeId() {
    facade.clearCurrentEmployeeId()
  }

  override fun invalidateSession() {
    facade.invalidateSession()
  }

  override fun resetSessionState() {
    facade.resetSessionState()
  }

  override fun clearAllData() {
    facade.clearAllData()
  }

  override fun purgeOtherEmployeeData(employeeId: String): WritableMap {
    return toWritableMap(facade.purgeOtherEmployeeData(employeeId))
  }

  override fun checkForOtherEmployeeData(employeeId: String): WritableMap {
    return toWritableMap(facade.countOtherEmployeeData(employeeId))
  }

  // ── Patrol Mode ───────────────────────────────────────────────────

  override fun startPatrolMode(patrolId: String) {
    facade.startPatrolMode(patrolId)
  }

  override fun stopPatrolMode() {
    facade.stopPatrolMode()
  }

  override fun getActivePatrolId(): String? {
    return facade.activePatrolId
  }

  override fun syncPatrol(patrolId: String, promise: Promise) {
    scope.launch {
      try {
        // Destructured by position: the facade's result must give success, synced and failed in
        // that order.
        val (success, synced, failed) = facade.syncPatrol(patrolId)
        withContext(Dispatchers.Main) {
          promise.resolve(Arguments.createMap().apply {
            putBoolean("success", success)
            putInt("synced", synced)
            putInt("failed", failed)
          })
        }
      } catch (e: Exception) {
        // On an exception JS receives zero counts, so it cannot tell a failed sync from an empty
        // one by the counts alone.
        withContext(Dispatchers.Main) {
          promise.resolve(Arguments.createMap().apply {
            putBoolean("success", false)
            putInt("synced", 0)
            putInt("failed", 0)
          })
        }
      }
    }
  }

  override fun checkConnectivity(promise: Promise) {
    scope.launch {
      // Resolves straight from the IO thread with whatever value the facade returns.
      promise.resolve(facade.checkConnectivity())
    }
  }

  // ── Queue & Connectivity ──────────────────────────────────────────

  override fun getQueueStats(): WritableMap {
    // Positional destructuring again; changing the order of the facade's result would silently
    // swap these three keys.
    val (pending, failed, syncing) = facade.getQueueStats()
    return Arguments.createMap().apply {
      putInt("pending", pending)
      putInt("failed", failed)
      putInt("syncing", syncing)
    }
  }

  override fun isOnline(): Boolean {
    return facade.isOnline
  }

  override fun triggerSync() {
    facade.triggerSync()
  }

  override fun isSyncing(): Boolean {
    // isSyncing is an atomic flag shared with the facade, so this read needs no lock.
    return facade.isSyncing.get()
  }

  override fun retryAllFailed(patrolId: String?): Double {
    // A null patrolId is passed through to the facade unchanged.
    return facade.retryAllFailed(patrolId).toDouble()
  }

  override fun cancelOperation(operationId: String): Boolean {
    return facade.cancelOperation(operationId)
  }

  // ── Battery Optimizations ─────────────────────────────────────────

  override fun isIgnoringBatteryOptimizations(): Boolean {
    return facade.isIgnoringBatteryOptimizations()
  }

  override fun requestIgnoreBatteryOptimizations() {
    facade.requestIgnoreBatteryOptimizations()
  }

  // ── Background Sync ───────────────────────────────────────────────

  override fun enableBackgroundSync(enabled: Boolean) {
    facade.enableBackgroundSync(enabled)
  }

  // ── Event Emitter ─────────────────────────────────────────────────

  override fun addListener(eventName: String) {
    // Counts every registration whatever the eventName, so the gate in sendEvent only knows
    // whether some listener exists, not which events are wanted.
    facade.listenerCount.incrementAndGet()
  }

  override fun removeListeners(count: Double) {
    // Unary minus binds after the calls, so this subtracts the count clamped to zero: 2.7
    // subtracts 2, and -3.0 subtracts 0.
    facade.listenerCount.addAndGet(-count.toInt().coerceAtLeast(0))
    // Clamp the counter at zero without losing concurrent updates
    do {
      // The loop ends once the counter is not negative or the CAS to zero wins; if another thread
      // changed the value, it reads again. Example: count 1, removeListeners(3) gives -2, then the
      // CAS sets 0.
      val current = facade.listenerCount.get()
    } while (current < 0 && !facade.listenerCount.compareAndSet(current, 0))
  }
}
