package com.elmevex

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import com.elmevex.di.ServiceLocator
import com.elmevex.guard.GuardCore
import com.elmevex.shared.HttpClientConfig
import com.elmevex.shared.PatrolHttpClient
import com.elmevex.shared.PatrolSyncConstants
import com.elmevex.shared.QueueStorage
import com.elmevex.shared.TokenManager
import com.elmevex.sync.MediaUploadManager
import com.elmevex.sync.SyncEngine
import com.elmevex.sync.SyncEventListener
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * Background sync worker.
 *
 * Uses WorkManager to sync the operation queue and then process the media
 * upload queue. A timestamp lock in the default MMKV keeps two syncs from
 * running at the same time.
 *
 * ## Scheduling
 *
 * - `schedule()` - Starts periodic sync (replaces an existing schedule)
 * - `scheduleOneTime()` - Runs a single sync
 * - `cancel()` - Call to stop background sync
 */
class SyncWorker(
  context: Context,
  params: WorkerParameters,
) : CoroutineWorker(context, params),
  SyncEventListener {
  /**
   * Unique names keep at most one periodic chain and one pending one-time run; the two names are
   * independent, so a one-time run can overlap a periodic one and relies on the MMKV lock.
   */
  companion object {
    private const val TAG = "ElmeVex"
    private const val WORK_NAME = "patrol_background_sync"
    private const val WORK_NAME_ONETIME = "patrol_sync_now"

    /**
     * Schedule periodic background sync every 15 minutes.
     */
    fun schedule(context: Context) {
      val constraints =
        Constraints
          .Builder()
          .setRequiredNetworkType(NetworkType.CONNECTED)
          .build()

      // 15 minutes is WorkManager's minimum periodic interval. Backoff starts at 10 s and doubles
      // per retry: 10 s, 20 s, 40 s, and so on.
      val syncRequest =
        PeriodicWorkRequestBuilder<SyncWorker>(
          PatrolSyncConstants.WorkManager.SYNC_INTERVAL_MINUTES,
          TimeUnit.MINUTES,
        ).setConstraints(constraints)
          .setBackoffCriteria(
            BackoffPolicy.EXPONENTIAL,
            10000,
            TimeUnit.MILLISECONDS,
          ).build()

      WorkManager
        .getInstance(context)
        .enqueueUniquePeriodicWork(
          WORK_NAME,
          ExistingPeriodicWorkPolicy.REPLACE,
          syncRequest,
        )

      Log.d(TAG, "Background sync scheduled")
    }

    /**
     * Schedule a one-time sync.
     */
    fun scheduleOneTime(context: Context) {
      val constraints =
        Constraints
          .Builder()
          .setRequiredNetworkType(NetworkType.CONNECTED)
          .build()

      val syncRequest =
        OneTimeWorkRequestBuilder<SyncWorker>()
          .setConstraints(constraints)
          .build()

      WorkManager
        .getInstance(context)
        .enqueueUniqueWork(
          WORK_NAME_ONETIME,
          ExistingWorkPolicy.KEEP,
          syncRequest,
        )

      Log.d(TAG, "One-time sync scheduled")
    }

    /**
     * Cancel background sync.
     */
    fun cancel(context: Context) {
      // Stops only the periodic work; a pending one-time sync still runs.
      WorkManager
        .getInstance(context)
        .cancelUniqueWork(WORK_NAME)
      Log.d(TAG, "Background sync cancelled")
    }
  }

  private lateinit var mmkv: MMKV
  private lateinit var defaultMmkv: MMKV
  private lateinit var queueStorage: QueueStorage
  private lateinit var syncEngine: SyncEngine
  private lateinit var mediaUploadManager: MediaUploadManager
  /**
   * Timestamp written by this worker's acquire; 0 means this worker holds no lock. It doubles as
   * the owner token compared on release.
   */
  private var ownLockTimestamp: Long = 0

  /**
   * Listener callbacks are no-ops; the worker reads totals from the syncAll result instead.
   */
  override fun onSyncStart(patrolId: String?) {
  }

  override fun onSyncComplete(
    patrolId: String?,
    synced: Int,
    failed: Int,
  ) {
  }

  override fun onOperationSynced(
    operationId: String,
    type: String,
    patrolId: String,
  ) {
  }

  override fun onOperationFailed(
    operationId: String,
    type: String,
    patrolId: String,
    error: String,
    dropped: Boolean,
    errorCode: String?,
  ) {
  }

  override suspend fun doWork(): Result {
    Log.d(TAG, "Background sync worker started")

    return try {
      // Initialize MMKV (must be before accessing)
      MMKV.initialize(applicationContext)

      mmkv =
        MMKV.mmkvWithID("patrol-sync", MMKV.MULTI_PROCESS_MODE)
          ?: run {
            Log.e(TAG, "Failed to initialize patrol-sync MMKV instance")
            // Non-local return: exits doWork, not just the run block.
            return Result.failure()
          }

      // Store default MMKV reference for sync lock
      defaultMmkv =
        MMKV.defaultMMKV() ?: run {
          Log.e(TAG, "Failed to initialize default MMKV instance")
          return Result.failure()
        }

      // Check if background sync is enabled
      val backgroundSyncEnabled = mmkv.decodeBool("background_sync_enabled", false)
      // With background sync off, a queued alert or track still forces a run.
      if (!backgroundSyncEnabled) {
        // Still sync when an alert or a track is waiting in the queue
        if (!isOwedWorkWaiting()) {
          Log.d(TAG, "Background sync disabled and no alert or track is waiting, skipping")
          return Result.success()
        }
      }

      // Check if another sync is in progress. The check and the take are one step, so two
      // workers starting together can't both find the lock free.
      if (!synchronized(SyncWorker) { canAcquireSyncLock().also { if (it) acquireSyncLock() } }) {
        Log.d(TAG, "Another sync is running, rescheduling background sync")
        return Result.retry()
      }

      try {
        initComponents()

        // A lock older than 60 s counts as stale and may be taken over; SyncEngine polls this so
        // it stops once another holder has overwritten the timestamp.
        val result = syncEngine.syncAll(shouldContinue = { isSyncLockStillOurs() })

        Log.d(TAG, "Processing media upload queue")
        val activePatrolId = mmkv.decodeString("active_patrol_id")
        mediaUploadManager.processQueue(activePatrolId)
        // processQueue may return while uploads are still in flight; wait for
        // the queue to go idle before releasing the sync lock.
        mediaUploadManager.awaitIdle()

        // Written only after the media queue is idle; a thrown exception skips it.
        mmkv.encode("last_background_sync", System.currentTimeMillis())

        Log.d(TAG, "Background sync completed: synced=${result.synced}, failed=${result.failed}")

        // Retry only when nothing got through. Any partial success, or an empty queue (0/0),
        // counts as success.
        if (result.failed > 0 && result.synced == 0) {
          Result.retry()
        } else {
          Result.success()
        }
      } finally {
        // Runs on success, exception and cancellation alike, so a dead worker's lock never has to
        // wait out the 60 s stale window.
        releaseSyncLock()
      }
    } catch (e: CancellationException) {
      Log.d(TAG, "Background sync stopped")
      // Must precede the Exception catch, since CancellationException is an Exception; rethrowing
      // lets WorkManager see the stop instead of a retry.
      throw e
    } catch (e: Exception) {
      Log.e(TAG, "Background sync failed", e)
      Result.retry()
    }
  }

  /**
   * Check if another sync is in progress by reading the lock.
   * Returns true if no fresh lock is held, false if another sync is running.
   */
  private fun canAcquireSyncLock(): Boolean {
    // 0 means no lock; releaseSyncLock writes 0 rather than removing the key.
    val existingLock = defaultMmkv.decodeLong("sync_lock_timestamp", 0L)
    val now = System.currentTimeMillis()

    // Check if lock is held and not stale (60 seconds or older)
    if (existingLock > 0) {
      val lockAge = now - existingLock
      // Example: lock set at t=100000, now=150000 gives age 50000 < 60000, so it is held; at
      // now=160000 it is stale.
      if (lockAge < PatrolSyncConstants.Timeouts.SYNC_LOCK_TIMEOUT_MS) {
        Log.d(TAG, "Sync lock held (age: ${lockAge}ms)")
        return false
      }
      Log.d(TAG, "Sync lock is stale (age: ${lockAge}ms), treating as released")
    }

    return true
  }

  /**
   * Set a timestamp lock to signal other workers (and the app) that sync is in progress.
   */
  private fun acquireSyncLock() {
    ownLockTimestamp = System.currentTimeMillis()
    defaultMmkv.encode("sync_lock_timestamp", ownLockTimestamp)
  }

  private fun isSyncLockStillOurs(): Boolean =
    defaultMmkv.decodeLong("sync_lock_timestamp", 0L) == ownLockTimestamp

  /**
   * Is there an alert or a recorded track sitting in the queue waiting for a worker?
   *
   * Returns true when the queue cannot be read, so that sync goes ahead.
   */
  private suspend fun isOwedWorkWaiting(): Boolean {
    return try {
      val queue =
        if (ServiceLocator.isInitialized()) {
          ServiceLocator.instance.queueStorage
        } else {
          // Cold start: peek the queue through the worker's own patrol-sync MMKV.
          QueueStorage(mmkv, Gson())
        }
      queue.hasUndeliveredAlerts() || queue.hasUndeliveredTracks()
    } catch (e: Exception) {
      Log.w(TAG, "Queue peek failed, syncing anyway: ${e.message}")
      true
    }
  }

  /**
   * Release the sync lock when done.
   */
  private fun releaseSyncLock() {
    // Only release if we still own the lock (check our timestamp)
    val currentLock = defaultMmkv.decodeLong("sync_lock_timestamp", 0L)
    // Clear only our own timestamp; another worker that took over a stale lock keeps its lock.
    if (currentLock == ownLockTimestamp) {
      defaultMmkv.encode("sync_lock_timestamp", 0L)
    }
    ownLockTimestamp = 0L
  }

  /**
   * Initialize sync components.
   *
   * When ServiceLocator is initialized, reuses its services. Otherwise creates
   * fresh instances on the worker's MMKV. Both SyncEngine and MediaUploadManager
   * are built from the same source.
   */
  private fun initComponents() {
    if (ServiceLocator.isInitialized()) {
      val locator = ServiceLocator.instance

      queueStorage = locator.queueStorage

      syncEngine =
        SyncEngine(
          httpClient = locator.backgroundHttpClient,
          queueStorage = queueStorage,
          gson = locator.gson,
          eventListener = this,
        )

      mediaUploadManager = buildMediaUploadManager(locator.tokenManager, locator.gson)

      Log.d(TAG, "Using ServiceLocator services for background sync")
    } else {
      // Cold start - create own instances.
      val gson = Gson()
      // Tokens live in the default MMKV, while the queue uses the patrol-sync instance.
      val tokenManager =
        TokenManager(defaultMmkv, PatrolHttpClient.sharedClient, gson)
      val httpClient =
        PatrolHttpClient(
          tokenManager = tokenManager,
          gson = gson,
          config = HttpClientConfig.BACKGROUND,
        )

      queueStorage = QueueStorage(mmkv, gson)

      syncEngine =
        SyncEngine(
          httpClient = httpClient,
          queueStorage = queueStorage,
          gson = gson,
          eventListener = this,
        )

      // Same tokenManager as SyncEngine
      mediaUploadManager = buildMediaUploadManager(tokenManager, gson)

      Log.d(TAG, "Created own instances for background sync (cold start)")
    }
  }

  private fun buildMediaUploadManager(
    tokenManager: TokenManager,
    gson: Gson,
  ): MediaUploadManager =
    MediaUploadManager(
      context = applicationContext,
      mmkv = mmkv,
      tokenManager = tokenManager,
      contentResolver = applicationContext.contentResolver,
      gson = gson,
      eventEmitter = { eventType, data ->
        try {
          // Swallows every Throwable so a failing listener cannot fail an upload.
          GuardCore.eventEmitter.invoke(eventType, data)
        } catch (e: Throwable) {
          // Event delivery is best-effort
        }
      },
      isOnlineCheck = { true },
    )
}
