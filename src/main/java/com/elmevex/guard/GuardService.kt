package com.elmevex.guard

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.tencent.mmkv.MMKV
import com.elmevex.shared.PatrolSyncConstants

/**
 * The always-running guard foreground service.
 *
 * On every start it restores the guard from the persisted flags (through [GuardCore])
 * and, unless only the tracking mode changes, resumes the patrol-track recorder.
 * Re-entering foreground with the same notification id replaces the existing
 * notification instead of stacking.
 */
class GuardService : Service() {
  /**
   * Resolved on first use, after the service has a context; a property initializer would run
   * before that.
   */
  private val notificationManager by lazy {
    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  }

  /** Whether the live foreground service currently records the patrol track. */
  private var isTrackingLocation: Boolean = false

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The tracking flag lives only in this instance, so a service recreated by the system starts
    // with it false until another LOCATION_ON arrives.
    when (intent?.action) {
      "com.elmevex.guard.LOCATION_ON" -> isTrackingLocation = true
      "com.elmevex.guard.LOCATION_OFF" -> isTrackingLocation = false
      "com.elmevex.guard.STOP" -> {
        // STOP returns before enterForeground(), so this path never calls startForeground().
        // stop() sends it with plain startService() for that reason.
        stopSelfAndForeground()
        return START_NOT_STICKY
      }
    }

    // Always enter / refresh the foreground state, so startForeground() runs on
    // every start intent before anything else.
    enterForeground()

    // Every start intent except LOCATION_* resumes the recorder.
    // LOCATION_* only toggle the tracking mode above.
    val resume = intent?.action != "com.elmevex.guard.LOCATION_ON" &&
      intent?.action != "com.elmevex.guard.LOCATION_OFF"

    // Restoring runs for every action, LOCATION_* included. Only the recorder resume is skipped
    // for those.
    GuardCore.restoreFromFlags(applicationContext)
    if (resume) GuardCore.resumePatrolTrack(applicationContext)

    // START_STICKY: if the system kills the service it is recreated; the next start
    // re-runs startForeground() and resumes the recorder from persisted flags.
    return START_STICKY
  }

  override fun onDestroy() {
    super.onDestroy()
    // Clearing the flag here is what lets the watchdog see the service as down and restart it.
    isRunning = false
    Log.d(TAG, "GuardService: destroyed")
  }

  private fun stopSelfAndForeground() {
    Log.d(TAG, "GuardService: stopping")
    isRunning = false
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  private fun enterForeground() {
    createChannel()
    val notification = buildNotification()

    // Before Android 14 the overload without a type mask is used.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      // The fixed id 1001 is shared by every startForeground() call, so the one notification is
      // replaced in place.
      startForeground(PatrolSyncConstants.GuardService.NOTIFICATION_ID, notification)
      isRunning = true
      return
    }

    // Android 14+: use the location type only with ACCESS_FINE_LOCATION granted;
    // otherwise stay specialUse.
    val canUseLocation = isTrackingLocation && hasLocationPermission()
    // For example, tracking on with permission gives SPECIAL_USE | LOCATION. Tracking on without
    // permission gives SPECIAL_USE alone plus the warning below.
    val types = if (canUseLocation) {
      ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE or
        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
    } else {
      ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
    }
    if (isTrackingLocation && !canUseLocation) {
      Log.w(TAG, "GuardService: tracking requested without location permission, staying specialUse")
    }

    try {
      startForeground(PatrolSyncConstants.GuardService.NOTIFICATION_ID, notification, types)
      isRunning = true
      Log.d(TAG, "GuardService: foreground with location=$canUseLocation")
    } catch (exception: Exception) {
      // Location type refused — fall back to specialUse only.
      if (canUseLocation && enterForegroundWithoutLocation(notification, exception)) return
      isRunning = false
      Log.e(TAG, "GuardService: could not enter foreground", exception)
      // Also reached when plain specialUse was refused, since no retry is made in that case.
      stopSelf()
    }
  }

  /**
   * Returns true only when the specialUse-only start succeeds. The retry's own exception is
   * dropped and the first one is logged.
   */
  private fun enterForegroundWithoutLocation(notification: Notification, exception: Exception): Boolean {
    return try {
      startForeground(
        PatrolSyncConstants.GuardService.NOTIFICATION_ID,
        notification,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
      )
      isRunning = true
      Log.w(TAG, "GuardService: location type refused, staying specialUse", exception)
      true
    } catch (ignored: Exception) {
      false
    }
  }

  private fun hasLocationPermission(): Boolean =
    ContextCompat.checkSelfPermission(
      this,
      Manifest.permission.ACCESS_FINE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED

  private fun buildNotification(): Notification {
    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
      // Reopen the existing activity instead of stacking new ones on every tap.
      flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }
    val pendingIntent = launchIntent?.let {
      // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds. With no
      // launch intent this is null and tapping does nothing.
      PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    val state = readNotificationState()
    // Title and text by priority: patrol track recording, guard armed,
    // signed in, otherwise signed out.
    val (title, text) = when {
      // Tracking takes precedence even when the guard flag is off.
      isTrackingLocation ->
        "Патруль активен" to "Записывается маршрут обхода"
      state.guarding ->
        "Охрана активна" to "Тревога по встряске телефона работает"
      state.signedIn -> {
        // Signed in with a blank role still shows the "alarm not working" text.
        val role = state.roleLabel
        "Приложение на связи" to
          if (role.isNullOrBlank()) "Тревога не работает" else "Роль: ${state.roleLabel}"
      }
      else ->
        "Приложение на связи" to "Тревога не работает — войдите в аккаунт"
    }

    return NotificationCompat.Builder(this, "guard_service_channel")
      .setContentTitle(title)
      .setContentText(text)
      .setSmallIcon(
        if (isTrackingLocation) android.R.drawable.ic_menu_mylocation
        else android.R.drawable.ic_lock_idle_lock,
      )
      .setContentIntent(pendingIntent)
      .setOngoing(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setSilent(false)
      .build()
  }

  private fun createChannel() {
    // Channels exist only from Android O. On older versions the builder priority applies instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    // Reuse the existing channel.
    if (notificationManager.getNotificationChannel("guard_service_channel") != null) return

    val channel = NotificationChannel(
      "guard_service_channel",
      "Фоновая охрана",
      NotificationManager.IMPORTANCE_LOW,
    )
      .apply {
        description = "Постоянное уведомление, пока работает тревога и запись маршрута"
        enableVibration(false)
        enableLights(false)
        setShowBadge(false)
        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
      }

    notificationManager.createNotificationChannel(channel)
  }

  /** Reads the meaningful state straight from the shared MMKV file (same process). */
  private fun readNotificationState(): NotificationState {
    return try {
      // Any failure while reading falls back to an all-false state, which shows the signed-out
      // text.
      MMKV.initialize(applicationContext)
      val kv = MMKV.defaultMMKV()
      NotificationState(
        guarding = kv.decodeBool("guard.enabled", false),
        signedIn = !kv.decodeString("auth.access_token", null).isNullOrBlank(),
        roleLabel = kv.decodeString("guard.role_label", null),
      )
    } catch (exception: Exception) {
      Log.e(TAG, "GuardService: could not read the notification state", exception)
      NotificationState(guarding = false, signedIn = false, roleLabel = null)
    }
  }

  private data class NotificationState(
    val guarding: Boolean,
    val signedIn: Boolean,
    val roleLabel: String?,
  )

  companion object {
    private const val TAG = "ElmeVex"

    /**
     * Volatile because the watchdog reads it from a WorkManager thread.
     */
    @Volatile
    var isRunning: Boolean = false
      private set

    fun start(context: Context) {
      val intent = Intent(context, GuardService::class.java).apply {
        action = "com.elmevex.guard.START"
      }
      // startForegroundService() obliges the service to call startForeground() promptly.
      // onStartCommand does that for every action except STOP.
      ContextCompat.startForegroundService(context, intent)
    }

    fun stop(context: Context) {
      val intent = Intent(context, GuardService::class.java).apply {
        action = "com.elmevex.guard.STOP"
      }
      context.startService(intent)
    }

    fun setLocationTracking(context: Context, enabled: Boolean) {
      val intent = Intent(context, GuardService::class.java).apply {
        action = if (enabled) "com.elmevex.guard.LOCATION_ON" else "com.elmevex.guard.LOCATION_OFF"
      }
      // If the service is not running, this creates it and enters foreground, but does not resume
      // the recorder.
      ContextCompat.startForegroundService(context, intent)
    }
  }
}
