/*
 * Holds the names, keys and limits that the sync code shares, as nested objects of constants so
 * every caller uses the same spelling. PatrolKeys builds per-patrol keys by putting the patrol id
 * between a fixed "patrol." prefix and a suffix, so each patrol's data lives under its own keys.
 * TimeUtils reads and writes the SharedKeys server-time entries in MMKV. Accepts lists, for each
 * operation kind, the type strings accepted for it, and the two top-level sets group statuses and
 * error codes for membership checks.
 */
package com.elmevex.shared

object PatrolSyncContract {

  const val MODULE_NAME = "ElmeVex"

  /**
   * Every event name is an "on"-prefixed string. These are only the names and carry no payload
   * shape.
   */
  object Events {
    const val QUEUE_CHANGED = "onQueueChanged"
    const val SYNC_START = "onSyncStart"
    const val SYNC_COMPLETE = "onSyncComplete"
    const val SYNC_ERROR = "onSyncError"
    const val SESSION_EXPIRED = "onSessionExpired"
    const val GPS_POINT = "onGpsPoint"
    const val GPS_TRACKING_STARTED = "onGpsTrackingStarted"
    const val GPS_TRACKING_STOPPED = "onGpsTrackingStopped"
    const val GPS_TRACKING_ERROR = "onGpsTrackingError"
    const val GPS_BATCH_SYNCED = "onGpsBatchSynced"

    const val OPERATION_QUEUED = "onOperationQueued"
    const val ALERT_SENT = "onAlertSent"
    const val ALERT_FAILED = "onAlertFailed"
    // Alert countdown and shake trigger events.
    const val ALERT_COUNTDOWN_STARTED = "onAlertCountdownStarted"
    const val ALERT_COUNTDOWN_CANCELLED = "onAlertCountdownCancelled"
    const val SHAKE_DETECTED = "onShakeDetected"

    // Media upload queue events.
    const val MEDIA_QUEUE_CHANGED = "onMediaQueueChanged"
    const val MEDIA_UPLOAD_FAILED = "onMediaUploadFailed"
    const val MEDIA_UPLOAD_PROGRESS = "onMediaUploadProgress"
    const val MEDIA_UPLOAD_COMPLETE = "onMediaUploadComplete"

    // Changes to the local pending-entry / pending-sensor stores.
    const val PENDING_ENTRIES_CHANGED = "onPendingEntriesChanged"
    const val PENDING_SENSORS_CHANGED = "onPendingSensorsChanged"

    const val PATROL_DATA_CHANGED = "onPatrolDataChanged"
    const val VISITS_CHANGED = "onVisitsChanged"

    const val CONNECTIVITY_CHANGE = "onConnectivityChange"

    // Operation lifecycle events
    const val OPERATION_SYNCED = "onOperationSynced"
    const val OPERATION_FAILED = "onOperationFailed"
  }

  /**
   * Upper-case status strings. PENDING, SYNCING and FAILED make up UNRESOLVED_STATUSES, which
   * leaves SYNCED, PERMANENT and CANCELLED outside it.
   */
  object OperationStatus {
    const val PENDING = "PENDING"
    const val SYNCING = "SYNCING"
    const val SYNCED = "SYNCED"
    const val FAILED = "FAILED"
    const val PERMANENT = "PERMANENT"
    const val CANCELLED = "CANCELLED"
  }

  /**
   * Each lower-case type here is also a member of the Accepts set of the same name, so a canonical
   * type always passes its own check.
   */
  object OperationTypes {
    const val CHECKPOINT_SCAN = "checkpoint_scan"
    const val ADD_COMMENT = "add_comment"
    const val ADD_ISSUE = "add_issue"
    const val ADD_WORK = "add_work"
    const val ADD_SENSOR = "add_sensor"
    const val GPS_TRACK_BATCH = "gps_track_batch"
    const val ALERT = "alert"
  }

  /**
   * A smaller number means a higher priority, so sorting ascending by this value puts HIGH (1)
   * before NORMAL (2) and LOW (3).
   */
  object Priority {
    const val HIGH = 1
    const val NORMAL = 2
    const val LOW = 3
  }

  object PatrolKeys {
    /**
     * The id is inserted unchanged; for example, pendingEntries("42") gives
     * "patrol.42.pendingEntries".
     */
    fun pendingEntries(patrolId: String): String = "patrol.$patrolId.pendingEntries"
    fun pendingSensors(patrolId: String): String = "patrol.$patrolId.pendingSensors"
    fun details(patrolId: String): String = "patrol.$patrolId.details"
    fun checkpointCache(patrolId: String): String = "patrol.$patrolId.checkpoints"
    /**
     * This key is the checkpointCache key with ".timestamp" appended, so it shares that key as a
     * prefix.
     */
    fun checkpointCacheTimestamp(patrolId: String): String = "patrol.$patrolId.checkpoints.timestamp"
    fun visits(patrolId: String): String = "patrol.$patrolId.visits"
    fun data(patrolId: String): String = "patrol.$patrolId.data"
    fun gpsBuffer(patrolId: String): String = "patrol.$patrolId.gpsBuffer"
    fun gpsSequence(patrolId: String): String = "patrol.$patrolId.gpsSequence"
    fun syncStatus(patrolId: String): String = "patrol.$patrolId.syncStatus"
  }

  /**
   * Unlike PatrolKeys, these keys are fixed strings that do not depend on a patrol.
   */
  object SharedKeys {
    const val GUARD_ENABLED = "guard.enabled"
    const val DEVICE_PRESENCE_ENABLED = "device.background.enabled"
    const val GUARD_REPORTING = "guard.reporting"
    const val GUARD_ROLE_LABEL = "guard.role_label"
    const val INVENTORY_ENABLED = "inventory.enabled"
    const val DEVICE_NUMBER = "device.number"
    const val AUTH_ACCESS_TOKEN = "auth.access_token"
    const val AUTH_REFRESH_TOKEN = "auth.refresh_token"
    const val AUTH_LAST_REFRESH_TIME = "auth.last_refresh_time"
    /**
     * TimeUtils stores server ms minus device ms here as a Double and reads it back with
     * decodeDouble, truncating it to Long.
     */
    const val SERVER_TIME_OFFSET = "server_time_offset"
    // Monotonic anchor: nowMs() derives "now" as
    // anchor + (SystemClock.elapsedRealtime() - anchorUptime).
    const val SERVER_TIME_ANCHOR_MS = "server_time_anchor_ms"
    /**
     * Holds SystemClock.elapsedRealtime() at the moment the server time was recorded. nowMs uses
     * the anchor only while this value lies in 1..current elapsedRealtime, which fails after a
     * reboot.
     */
    const val SERVER_TIME_ANCHOR_UPTIME = "server_time_anchor_uptime_ms"

    // Network / API base URL.
    const val NETWORK_URL = "network.url"

    // The employee currently owning the local data.
    const val CURRENT_EMPLOYEE_ID = "employee.current_id"
  }

  /**
   * Global keys with no patrol prefix, shared by all patrols.
   */
  object Keys {
    const val SYNC_QUEUE = "sync_queue"
    const val QUEUE_LAST_SYNC = "sync.last_timestamp"
    const val MEDIA_QUEUE = "media_upload_queue"
    const val BACKGROUND_SYNC_ENABLED = "background_sync_enabled"
    const val LAST_BACKGROUND_SYNC = "last_background_sync"
    const val SYNC_LOCK_TIMESTAMP = "sync_lock_timestamp"
    const val ACTIVE_PATROL_ID = "active_patrol_id"
  }

  object Sync {
    const val BATCH_SIZE = 10
    const val RETRY_DELAY_MS = 5_000L
    const val MAX_RETRIES = 3
    const val GPS_BUFFER_SIZE = 50
    const val GPS_FLUSH_INTERVAL_MS = 30_000L
    const val BACKGROUND_SYNC_INTERVAL_MINUTES = 15L
    /**
     * 60 * 60_000 = 3,600,000 ms, which is one hour.
     */
    const val CHECKPOINT_CACHE_TTL_MS = 60 * 60_000L
    const val SYNC_LOCK_TIMEOUT_MS = 60_000L
    /**
     * 10 * 60_000 = 600,000 ms, which is ten minutes.
     */
    const val FAILURE_WINDOW_MS = 10 * 60_000L

    // Auth refresh: window within which repeated refreshes are deduplicated.
    const val REFRESH_DEDUP_WINDOW_MS = 5_000L
    /**
     * 240,000 ms is four minutes.
     */
    const val LOCATION_REPORT_INTERVAL_MS = 240_000L
  }

  // Operation type names accepted for each operation kind.
  object Accepts {
    /**
     * Set.contains is an exact, case-sensitive match, which is why the upper- and lower-case
     * spellings are listed separately.
     */
    val CHECKPOINT_SCAN = setOf("checkpoint_scan", "CHECKPOINT_VISIT", "checkpoint_visit")
    /**
     * This set also accepts the plain "comment" and "incident_report" types as comments.
     */
    val ADD_COMMENT = setOf("add_comment", "ADD_COMMENT", "comment", "incident_report")
    val ADD_WORK = setOf("add_work")
    val ADD_ISSUE = setOf("add_issue")
    val ADD_SENSOR = setOf("add_sensor")
    val ALERT = setOf("alert")
    val GPS_TRACK_BATCH = setOf("gps_track_batch")
  }

  object MediaLimits {
    /**
     * The L makes the product Long: 20 * 1024 * 1024 = 20,971,520 bytes.
     */
    const val MAX_PHOTO_SIZE_BYTES = 20L * 1024 * 1024      // 20 MB
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes.
     */
    const val MAX_VIDEO_SIZE_BYTES = 100L * 1024 * 1024     // 100 MB
    const val MAX_PHOTO_WIDTH = 4000
    const val MAX_PHOTO_HEIGHT = 3000
    const val MAX_VIDEO_WIDTH = 1920
    const val MAX_VIDEO_HEIGHT = 1080
    /**
     * 300 seconds is five minutes.
     */
    const val MAX_VIDEO_DURATION_SECONDS = 300
    /**
     * Stored as a Double fraction, not an integer.
     */
    const val PHOTO_QUALITY = 0.8
    const val MAX_FILES_PER_CHECKPOINT = 10
  }

  /**
   * These are lower-case, unlike OperationStatus, so values from the two groups never compare
   * equal.
   */
  object MediaUploadStatus {
    const val QUEUED = "queued"
    const val PROCESSING = "processing"
    const val UPLOADING = "uploading"
    const val ATTACHING = "attaching"
    const val COMPLETED = "completed"
    const val FAILED = "failed"
  }

  /** Error codes meaning the server rejected the patrol itself
   *  (finished, cancelled, auto-finished or not found). */
  val PATROL_GONE_ERROR_CODES: Set<String> = setOf(
    "PatrolAlreadyFinishedException",
    "PatrolAlreadyCancelledException",
    "PatrolAlreadyAutoFinishedException",
    "PatrolNotFoundException",
  )

  /** Placeholder patrol id for operations not tied to a patrol. */
  const val STANDALONE_PATROL_ID = "__standalone__"

  /** Operation statuses that are not yet resolved. */
  val UNRESOLVED_STATUSES: Set<String> = setOf(
    OperationStatus.PENDING,
    OperationStatus.SYNCING,
    OperationStatus.FAILED,
  )

  /** Response header carrying the server time. */
  const val HEADER_SERVER_TIME = "x-server-time"
  /** Request header carrying the idempotency key. */
  const val HEADER_IDEMPOTENCY_KEY = "Idempotency-Key"

}
