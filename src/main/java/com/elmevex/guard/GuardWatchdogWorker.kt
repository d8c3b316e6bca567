/*
 * Checks the flags persisted in the default MMKV store and, while the guard or device-background
 * flag is set and GuardService reports it is not running, starts the service again through
 * GuardService.start. A successful start clears any earlier "stopped" notification, and a refused
 * start posts one that opens the app's launcher activity. schedule and cancel both use one unique
 * work name. Flag-read and restart failures are caught and still return success, so WorkManager
 * keeps the periodic schedule.
 */
package com.elmevex.guard

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.tencent.mmkv.MMKV
import com.elmevex.shared.PatrolSyncConstants
import java.util.concurrent.TimeUnit

/**
 * WorkManager-охранник: раз в 15 минут проверяет, что фоновый сервис охраны
 * поднят, пока включён хоть один фоновый слой, и перезапускает его, если он
 * не работает. Если перезапуск запрещён системой — показывает уведомление
 * о том, что охрана остановлена, с действием открыть приложение.
 */
class GuardWatchdogWorker(context: Context, params: WorkerParameters) :
  CoroutineWorker(context, params) {

  override suspend fun doWork(): Result {
    try {
      MMKV.initialize(applicationContext)
      // A null default store is treated the same as having no flags set, so the check is skipped.
      val kv = MMKV.defaultMMKV() ?: return Result.success()
      // Either flag alone triggers the check; for example, guard off but device background on
      // still restarts the service.
      val backgroundRequested =
        kv.decodeBool("guard.enabled", false) ||
          kv.decodeBool("device.background.enabled", false)
      if (!backgroundRequested) return Result.success()
    } catch (exception: Exception) {
      Log.e(TAG, "GuardWatchdog: could not read flags", exception)
      return Result.success() // storage errors must not fail the worker
    }

    // isRunning is a process-wide static flag that starts false, so in a fresh process the worker
    // always tries a start until the service enters foreground.
    if (GuardService.isRunning) return Result.success() // alive — нечего делать

    Log.w(TAG, "GuardWatchdog: service is down while layers are enabled, restarting")
    try {
      // Starting a foreground service from the background can be refused by the system; that
      // exception lands in the catch below.
      GuardService.start(applicationContext)
      cancelStoppedNotification()
    } catch (exception: Exception) {
      Log.e(TAG, "GuardWatchdog: restart refused, notifying the user", exception)
      showStoppedNotification()
    }
    return Result.success()
  }

  private fun cancelStoppedNotification() {
    notificationManager().cancel(PatrolSyncConstants.GuardService.STOPPED_NOTIFICATION_ID)
  }

  private fun showStoppedNotification() {
    val manager = notificationManager()
    // The channel is created only once, so settings changed here later have no effect on an
    // existing channel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
      manager.getNotificationChannel(STOPPED_CHANNEL_ID) == null
    ) {
      val channel = NotificationChannel(
        STOPPED_CHANNEL_ID,
        "Охрана остановлена",
        NotificationManager.IMPORTANCE_HIGH,
      )
        .apply {
          description = "Предупреждение о том, что фоновая тревога перестала работать"
          lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
      manager.createNotificationChannel(channel)
    }

    // With no launch intent the notification is still posted, but it has no tap action.
    val launchIntent = applicationContext.packageManager
      .getLaunchIntentForPackage(applicationContext.packageName)
      ?.apply { flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP }
    val pendingIntent = launchIntent?.let {
      PendingIntent.getActivity(
        applicationContext, 0, it,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    }

    // A fixed id makes repeated failures replace one notification instead of stacking, and
    // auto-cancel removes it when tapped.
    manager.notify(
      PatrolSyncConstants.GuardService.STOPPED_NOTIFICATION_ID,
      NotificationCompat.Builder(applicationContext, STOPPED_CHANNEL_ID)
        .setContentTitle("Охрана остановлена")
        .setContentText("Откройте приложение, чтобы восстановить работу тревоги")
        .setSmallIcon(android.R.drawable.stat_sys_warning)
        .setContentIntent(pendingIntent)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_ERROR)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setAutoCancel(true)
        .build(),
    )
  }

  private fun notificationManager(): NotificationManager =
    applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  companion object {
    private const val TAG = "ElmeVex"
    private const val WORK_NAME = "guard_service_watchdog"
    private const val INTERVAL_MINUTES = 15L
    private const val STOPPED_CHANNEL_ID = "guard_stopped_channel"

    /**
     * KEEP leaves an already-enqueued schedule untouched, so calling this on every app start does
     * not reset the 15-minute timer, which is WorkManager's minimum periodic interval.
     */
    fun schedule(context: Context) {
      val request = PeriodicWorkRequestBuilder<GuardWatchdogWorker>(
        INTERVAL_MINUTES, TimeUnit.MINUTES,
      )
        .setConstraints(Constraints.Builder().build())
        .build()
      WorkManager.getInstance(context).enqueueUniquePeriodicWork(
        WORK_NAME,
        ExistingPeriodicWorkPolicy.KEEP,
        request,
      )
      Log.d(TAG, "GuardWatchdog: scheduled")
    }

    fun cancel(context: Context) {
      WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
      Log.d(TAG, "GuardWatchdog: cancelled")
    }
  }
}
