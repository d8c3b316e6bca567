/*
 * Holds the plugin's shared keys, timeouts, event names, notification texts and sensor thresholds
 * as compile-time constants, grouped into nested objects by topic. The per-patrol key builders and
 * PATROL_GONE_ERROR_CODES forward to PatrolSyncContract, so those names are defined once there and
 * read through here. Two helpers, isNetworkError and isPermanentError, classify an error message
 * by case-insensitive substring match against fixed lists. A message can match both lists, for
 * example one containing "404" and "timeout", so the order in which callers test them decides how
 * it is treated.
 */
package com.elmevex.shared

/**
 * Shared constants for the PatrolSync plugin.
 * Centralizes all magic numbers, keys, and configuration values.
 */
object PatrolSyncConstants {

    // Module identification
    const val TAG = "ElmeVex"
    /**
     * Same literal as TAG, so log tags and module name currently cannot be told apart by value.
     */
    const val MODULE_NAME = "ElmeVex"

    // SharedPreferences keys
    const val QUEUE_KEY = "sync_queue"
    const val SYNC_LOCK_TIMESTAMP_KEY = "sync_lock_timestamp"
    /**
     * Three server-time keys: a stored offset, plus an anchor pair of one wall-clock millisecond
     * value and one uptime millisecond value.
     */
    const val SERVER_TIME_OFFSET_KEY = "server_time_offset"
    const val SERVER_TIME_ANCHOR_MS_KEY = "server_time_anchor_ms"
    const val SERVER_TIME_ANCHOR_UPTIME_KEY = "server_time_anchor_uptime_ms"

    // Network keys
    const val NETWORK_URL_KEY = "network.url"
    const val AUTH_ACCESS_TOKEN_KEY = "auth.access_token"
    const val AUTH_REFRESH_TOKEN_KEY = "auth.refresh_token"
    const val AUTH_LAST_REFRESH_TIME_KEY = "auth.last_refresh_time"
    const val ACTIVE_PATROL_ID_KEY = "active_patrol_id"
    /**
     * Unlike its neighbours this is a patrol id value, not a storage key name; the double
     * underscores keep it apart from ordinary id strings.
     */
    const val STANDALONE_PATROL_ID = "__standalone__"
    const val DEVICE_NUMBER_KEY = "device.number"
    const val SIM_KNOWN_SLOTS_KEY = "sim.known_slots"
    const val GUARD_ROLE_LABEL_KEY = "guard.role_label"
    const val GUARD_REPORTING_KEY = "guard.reporting"
    const val GUARD_ENABLED_KEY = "guard.enabled"
    const val INVENTORY_ENABLED_KEY = "inventory.enabled"
    const val DEVICE_PRESENCE_ENABLED_KEY = "device.background.enabled"
    const val LAST_BACKGROUND_SYNC_KEY = "last_background_sync"
    const val BACKGROUND_SYNC_ENABLED_KEY = "background_sync_enabled"

    // Location reporting
    const val LOCATION_REPORT_INTERVAL_MS = 240000L // 4 minutes

    // HTTP headers
    const val HEADER_IDEMPOTENCY_KEY = "Idempotency-Key"
    /**
     * Written in lowercase; HTTP header names are case-insensitive, so servers sending
     * "X-Server-Time" still match when looked up case-insensitively.
     */
    const val HEADER_SERVER_TIME = "x-server-time"

    // Error codes returned by server contract when patrol is closed/deleted/missing.
    val PATROL_GONE_ERROR_CODES: Set<String> = PatrolSyncContract.PATROL_GONE_ERROR_CODES

    // True if the error message looks like a connectivity or timeout failure
    fun isNetworkError(error: String): Boolean = listOf(
        "Unable to resolve host",
        "No address associated with hostname",
        "Network is unreachable",
        "Connection refused",
        "Connection reset",
        "Connection timed out",
        "timeout",
        "ETIMEDOUT",
        "ECONNREFUSED",
        "ENETUNREACH",
        "UnknownHostException",
        "SocketTimeoutException",
        "ConnectException",
        "NoRouteToHostException",
        "SSLHandshakeException",
        "SSLException",
        "Failed to connect",
        "Превышен лимит времени",
        "лимит времени на запрос"
    ).any { error.contains(it, ignoreCase = true) }

    // True if the error message indicates a request that will not succeed on retry
    fun isPermanentError(error: String): Boolean = listOf(
        "400",
        "404",
        "422",
        "not found",
        "Not Found",
        "validation",
        "Validation",
        "invalid",
        "Invalid",
        "bad request",
        "Bad Request",
        "Unprocessable"
    ).any { error.contains(it, ignoreCase = true) }

    // WorkManager
    object WorkManager {
        /**
         * Two separate unique names let a periodic job and a one-off run be scheduled and replaced
         * independently.
         */
        const val WORK_NAME = "patrol_background_sync"
        const val ONE_TIME_WORK_NAME = "patrol_sync_now"
        /**
         * Fifteen minutes is WorkManager's minimum period for periodic work, so a smaller value
         * here would not make runs more frequent.
         */
        const val SYNC_INTERVAL_MINUTES = 15L // 15 minutes
    }

    // GPS tracking
    object Gps {
        /**
         * At one fix per 5 s, a 30 s flush carries about 6 points, far below BUFFER_SIZE; reaching
         * 50 takes about 250 s and MAX_BUFFER_SIZE 500 about 2500 s, roughly 42 minutes.
         */
        const val SYNC_TIMEOUT_MS = 30000L // 30 seconds timeout for GPS sync
        const val UPDATE_INTERVAL_MS = 5000L // 5 seconds
        const val FASTEST_UPDATE_INTERVAL_MS = 2000L // 2 seconds minimum
        const val MIN_DISTANCE_METERS = 10f // Minimum 10 meters between updates
        const val DESIRED_ACCURACY_METERS = 100f // Request 100m accuracy
        const val FLUSH_INTERVAL_MS = 30000L // Flush the batch every 30 seconds.
        const val MAX_POINT_AGE_MS = 30000L // Maximum age of an accepted location
        const val BUFFER_SIZE = 50 // Soft flush threshold
        const val MAX_BUFFER_SIZE = 500 // Maximum retained GPS points
        const val EVENT_THROTTLE_MS = 1000L // Minimum interval between events
    }

    // GPS keys
    object GpsKeys {
        // Per-patrol storage keys
        fun buffer(patrolId: String) = PatrolSyncContract.PatrolKeys.gpsBuffer(patrolId)
        /**
         * Delegates to the contract so the sequence key for a patrol matches whatever the contract
         * writes.
         */
        fun sequence(patrolId: String) = PatrolSyncContract.PatrolKeys.gpsSequence(patrolId)
    }

    // Patrol keys
    object PatrolKeys {
        // Per-patrol storage keys
        fun data(patrolId: String) = PatrolSyncContract.PatrolKeys.data(patrolId)
        /**
         * Every builder here forwards unchanged to PatrolSyncContract.PatrolKeys; renaming a key
         * there changes it here too.
         */
        fun details(patrolId: String) = PatrolSyncContract.PatrolKeys.details(patrolId)
        fun patrolSyncStatus(patrolId: String) = PatrolSyncContract.PatrolKeys.syncStatus(patrolId)
        fun pendingEntries(patrolId: String) = PatrolSyncContract.PatrolKeys.pendingEntries(patrolId)
        fun pendingSensors(patrolId: String) = PatrolSyncContract.PatrolKeys.pendingSensors(patrolId)
        fun visits(patrolId: String) = PatrolSyncContract.PatrolKeys.visits(patrolId)
        fun checkpointCache(patrolId: String) = PatrolSyncContract.PatrolKeys.checkpointCache(patrolId)
        fun checkpointCacheTimestamp(patrolId: String) = PatrolSyncContract.PatrolKeys.checkpointCacheTimestamp(patrolId)
    }

    // Operation types
    object OperationType {
        /**
         * Lowercase snake_case literals, unlike OperationStatus whose values are uppercase copies
         * of their constant names.
         */
        const val ADD_SENSOR = "add_sensor"
        const val ADD_COMMENT = "add_comment"
        const val CHECKPOINT_SCAN = "checkpoint_scan"
        const val GPS_TRACK_BATCH = "gps_track_batch"
        const val ALERT = "alert"
        const val ADD_ISSUE = "add_issue"
        const val ADD_WORK = "add_work"
    }

    // Operation status
    object OperationStatus {
        const val PENDING = "PENDING"
        const val SYNCING = "SYNCING"
        const val SYNCED = "SYNCED"
        const val FAILED = "FAILED"
        const val CANCELLED = "CANCELLED"
        const val PERMANENT = "PERMANENT"
    }

    // Retry configuration
    object Retry {
        /**
         * Three retries with a base delay of 1000 ms.
         */
        const val MAX_RETRIES = 3
        const val BASE_DELAY_MS = 1000L
    }

    // Timeouts
    object Timeouts {
        // Foreground timeouts (user waiting)
        const val FOREGROUND_CONNECT_MS = 30000L
        /**
         * Foreground limits are 30 s for connect, read and write; background limits below are
         * tighter at 10 s connect and 15 s read and write.
         */
        const val FOREGROUND_READ_MS = 30000L
        const val FOREGROUND_WRITE_MS = 30000L

        // Background timeouts (sync)
        const val BACKGROUND_CONNECT_MS = 10000L
        const val BACKGROUND_READ_MS = 15000L
        const val BACKGROUND_WRITE_MS = 15000L

        // Other
        const val REFRESH_DEDUP_WINDOW_MS = 5000L
        /**
         * One minute, versus the 5 s refresh dedup window above.
         */
        const val SYNC_LOCK_TIMEOUT_MS = 60000L
    }

    // Media limits
    object MediaLimits {
        /**
         * The L suffix makes the product Long: 20 * 1024 * 1024 = 20,971,520 bytes.
         */
        const val MAX_PHOTO_SIZE_BYTES = 20L * 1024 * 1024 // 20MB
        /**
         * 100 * 1024 * 1024 = 104,857,600 bytes.
         */
        const val MAX_VIDEO_SIZE_BYTES = 100L * 1024 * 1024 // 100MB
        /**
         * Together with MAX_PHOTO_HEIGHT this bounds a photo at 4000 x 3000, or 12,000,000 pixels.
         */
        const val MAX_PHOTO_WIDTH = 4000
        const val MAX_PHOTO_HEIGHT = 3000
        const val MAX_VIDEO_DURATION_SECONDS = 300 // 5 minutes
        const val MAX_VIDEO_WIDTH = 1920
        const val MAX_VIDEO_HEIGHT = 1080
        const val MAX_FILES_PER_CHECKPOINT = 10

        /**
         * Lowercases first, so "VIDEO" yields 104,857,600 bytes; "photo", "image" and any other
         * string, including empty, fall back to the 20 MB photo limit.
         */
        fun getMaxSizeForType(type: String): Long = when (type.lowercase()) {
            "video" -> MAX_VIDEO_SIZE_BYTES
            "photo", "image" -> MAX_PHOTO_SIZE_BYTES
            else -> MAX_PHOTO_SIZE_BYTES
        }
    }

    // Guard service notification
    object GuardService {
        /**
         * Distinct ids let the stopped notice be posted without replacing the active one, since
         * Android replaces notifications sharing an id.
         */
        const val NOTIFICATION_ID = 1001
        const val STOPPED_NOTIFICATION_ID = 1002
        const val CHANNEL_ID = "guard_service_channel"
        /**
         * User-facing Russian texts; each TITLE_ pairs with the TEXT_ of the same suffix.
         */
        const val TITLE_GUARDING = "Охрана активна"
        const val TEXT_GUARDING = "Тревога по встряске телефона работает"
        const val TITLE_IDLE = "Приложение на связи"
        const val TEXT_IDLE = "Тревога не работает — войдите в аккаунт"
        const val TITLE_TRACKING = "Патруль активен"
        const val TEXT_TRACKING = "Записывается маршрут обхода"
        const val TITLE_STOPPED = "Охрана остановлена"
        const val TEXT_STOPPED = "Откройте приложение, чтобы восстановить работу тревоги"
        /**
         * Ends with a space so a role label can be appended directly.
         */
        const val TEXT_ROLE_PREFIX = "Роль: "
        const val TEXT_ROLE_UNKNOWN = "Тревога не работает"
        /**
         * Intent actions namespaced under com.elmevex.guard to avoid clashing with other apps'
         * actions.
         */
        const val ACTION_START = "com.elmevex.guard.START"
        const val ACTION_STOP = "com.elmevex.guard.STOP"
        const val ACTION_ENABLE_LOCATION = "com.elmevex.guard.LOCATION_ON"
        const val ACTION_DISABLE_LOCATION = "com.elmevex.guard.LOCATION_OFF"
    }

    // Event names
    object Events {
        /**
         * All event names share the "on" prefix and must match the names listeners subscribe to.
         */
        const val PENDING_ENTRIES_CHANGED = "onPendingEntriesChanged"
        const val PENDING_SENSORS_CHANGED = "onPendingSensorsChanged"
        const val VISITS_CHANGED = "onVisitsChanged"
        const val PATROL_DATA_CHANGED = "onPatrolDataChanged"
        const val QUEUE_CHANGED = "onQueueChanged"
        const val MEDIA_QUEUE_CHANGED = "onMediaQueueChanged"
        const val SYNC_START = "onSyncStart"
        const val SYNC_COMPLETE = "onSyncComplete"
        const val SYNC_ERROR = "onSyncError"
        const val SESSION_EXPIRED = "onSessionExpired"
        const val OPERATION_QUEUED = "onOperationQueued"
        const val OPERATION_SYNCED = "onOperationSynced"
        const val OPERATION_FAILED = "onOperationFailed"
        const val CONNECTIVITY_CHANGE = "onConnectivityChange"
        const val ALERT_SENT = "onAlertSent"
        const val ALERT_FAILED = "onAlertFailed"
        const val ALERT_COUNTDOWN_STARTED = "onAlertCountdownStarted"
        const val ALERT_COUNTDOWN_CANCELLED = "onAlertCountdownCancelled"
        const val SHAKE_DETECTED = "onShakeDetected"
    }

    // GPS Events
    object GpsEvents {
        /**
         * GPS events follow the same "on" naming as Events.
         */
        const val POINT = "onGpsPoint"
        const val TRACKING_STARTED = "onGpsTrackingStarted"
        const val TRACKING_STOPPED = "onGpsTrackingStopped"
        const val BATCH_SYNCED = "onGpsBatchSynced"
        const val TRACKING_ERROR = "onGpsTrackingError"
    }

    // Operation priorities
    object Priority {
        /**
         * A lower number means higher priority; fromString maps "high" and "low"
         * case-insensitively and anything else, including empty text, to NORMAL.
         */
        const val HIGH = 1
        const val NORMAL = 2
        const val LOW = 3

        // Convert string to int priority
        fun fromString(priority: String): Int = when (priority.lowercase()) {
            "high" -> HIGH
            "low" -> LOW
            else -> NORMAL
        }
    }

    // Shake detector
    object Shake {
        /**
         * Paired trigger and CANCEL_ settings: cancelling uses a lower force threshold (4.5 vs
         * 5.5), a wider reversal-interval upper bound (450 vs 350 ms) and fewer reversals per
         * second (3 vs 5).
         */
        const val AXIS_ACTIVITY_RATIO = 0.45f
        const val THRESHOLD_G = 5.5f
        const val TRIGGER_MS = 450L
        const val REVERSAL_WINDOW_MS = 1_000L
        /**
         * Together with MAX_REVERSAL_INTERVAL_MS this bounds a reversal interval to the range
         * 70–350 ms.
         */
        const val MIN_REVERSAL_INTERVAL_MS = 70L
        const val MAX_REVERSAL_INTERVAL_MS = 350L
        const val MAX_BAD_QUALITY_GAP_MS = 450L
        const val GRAVITY_FILTER_ALPHA = 0.82f
        const val MIN_ACTIVE_AXES = 2
        const val MIN_REVERSALS_PER_SECOND = 5
        const val STRONG_MOTION_GRACE_MS = 200L
        const val CANCEL_THRESHOLD_G = 4.5f
        const val CANCEL_QUIET_THRESHOLD_G = 0.8f
        /**
         * CANCEL_QUIET_THRESHOLD_G and CANCEL_QUIET_MS pair a force level with a duration of 500
         * ms.
         */
        const val CANCEL_QUIET_MS = 500L
        const val CANCEL_TRIGGER_MS = 400L
        const val CANCEL_MIN_REVERSAL_INTERVAL_MS = 70L
        const val CANCEL_MAX_REVERSAL_INTERVAL_MS = 450L
        const val CANCEL_MIN_ACTIVE_AXES = 2
        const val CANCEL_MIN_REVERSALS_PER_SECOND = 3
        const val SAMPLING_DELAY = 1
    }

    /**
     * Thresholds grouped by name prefix (IMPACT_, MEDIUM_HARD_, HIGH_CONTACT_, FRAGMENTED_,
     * VERY_HARD_, FORCE_, and fall and stillness settings); each group pairs a force level, a jerk
     * level and a peak count or duration.
     */
    object Vandalism {
        const val IMPACT_THRESHOLD_G = 5.0f
        const val IMPACT_JERK = 1100f
        const val IMPACT_WINDOW_MS = 1200L
        const val ROLLING_WINDOW_MS = 1000L
        const val MIN_IMPACT_PEAKS = 4
        const val PRE600_MAX_G = 1.75f
        /**
         * Energy limits are Double while force limits are Float, so comparisons mixing them need a
         * conversion.
         */
        const val PRE300_ENERGY = 0.04
        const val PRE600_ENERGY = 0.06
        const val MEDIUM_HARD_G = 4.0f
        const val MEDIUM_HARD_JERK = 1100f
        const val MEDIUM_HARD_PEAKS = 3
        /**
         * Compared with MEDIUM_HARD_, this group needs fewer peaks (2 vs 3) but a higher force
         * (5.0 vs 4.0) and jerk (1200 vs 1100).
         */
        const val HIGH_CONTACT_G = 5.0f
        const val HIGH_CONTACT_JERK = 1200f
        const val HIGH_CONTACT_PEAKS = 2
        const val FRAGMENTED_CONTACT_G = 3.8f
        const val FRAGMENTED_JERK = 1000f
        const val FRAGMENTED_MIN_PEAKS = 3
        const val FRAGMENTED_MAX_GAP_MS = 50L
        const val FRAGMENTED_MIN_RELEASE_MS = 20L
        const val FRAGMENTED_POST_ENERGY_MAX = 0.60
        const val VERY_HARD_CONTACT_G = 4.0f
        const val VERY_HARD_JERK = 1300f
        const val VERY_HARD_MIN_PEAKS = 2
        const val VERY_HARD_RELEASE_G = 0.45f
        const val VERY_HARD_POST_ENERGY_MAX = 0.60
        /**
         * 1400 exceeds every other jerk constant in this object except FRAGMENTED_DIRECT_JERK at
         * 1500.
         */
        const val UNCONDITIONAL_JERK = 1400f
        const val FREE_FALL_THRESHOLD_G = 0.45f
        const val FREE_FALL_DURATION_MS = 300L
        /**
         * 20 ms longer than FREE_FALL_DURATION_MS, with its own jerk level of 1300.
         */
        const val LONG_FALL_DURATION_MS = 320L
        const val LONG_FALL_JERK = 1300f
        const val SETTLE_WINDOW_MS = 3000L
        const val FORCE_CONTACT_G = 4.0f
        const val FORCE_JERK = 1200f
        const val FORCE_MIN_PEAKS = 3
        const val FORCE_RELEASE_G = 0.45f
        const val FORCE_SINGLE_CONTACT_G = 5.0f
        const val FORCE_SINGLE_JERK = 1000f
        const val FORCE_SINGLE_POST_ENERGY_MAX = 0.20
        const val FORCE_POST_ENERGY_MAX = 0.60
        const val FORCE_THROW_MIN_RELEASE_MS = 100L
        const val MINIMUM_ACCEPTED_RELEASE_MS = 120L
        const val FRAGMENTED_DIRECT_CONTACT_G = 5.5f
        const val FRAGMENTED_DIRECT_JERK = 1500f
        /**
         * Only one peak is required here, the fewest of any peak count in this object.
         */
        const val FRAGMENTED_DIRECT_MIN_PEAKS = 1
        const val STILLNESS_DURATION_MS = 1000L
        const val TUMBLING_MIN_RELEASE_MS = 60L
        const val STILLNESS_TOLERANCE_G = 0.12f
        const val STILLNESS_JERK_MAX = 8f
        const val STILLNESS_ROTATION_MAX = 20f
        /**
         * Thirty seconds.
         */
        const val COOLDOWN_MS = 30_000L
        /**
         * With a 150 ms lead, a capture spans 850 ms using the short-named after-window or 500 ms
         * using the long-named one.
         */
        const val CAPTURE_BEFORE_MS = 150L
        const val CAPTURE_AFTER_SHORT_MS = 700L
        const val CAPTURE_AFTER_LONG_MS = 350L
        /**
         * Differs from Shake.SAMPLING_DELAY, which is 1.
         */
        const val SAMPLING_DELAY = 0
        const val VERBOSE_TELEMETRY = true
    }
}
