/*
 * Turns shakes into an alarm with a cancel window. startMonitoring takes a partial wake lock and
 * starts the ShakeDetector, whose listener calls onShake. The first shake starts an 8000 ms
 * countdown on the main-thread handler. A later shake cancels it, but only once the arming delay
 * has passed. If the countdown runs out, onCountdownFinished reads the location, posts a
 * notification, emits onAlertSent and then calls onAlertReady. Countdown state (countdownRunning,
 * cancelArmedAt and the detector's profile flags) is reset along each of the three exits: finish,
 * cancel and stopMonitoring.
 */
package com.elmevex.shake

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Encapsulates ShakeDetector + PowerManager + Vibrator + Notifications +
 * 8-second countdown + cancel window.
 *
 * The side effects of sending the alert are passed in as lambdas.
 */
class AlertManager(
    private val context: Context,
    private val onAlertReady: (longitude: Double?, latitude: Double?) -> Unit,
    // The event name is what the JavaScript side subscribes to
    private val onAlertEvent: (eventName: String, payload: Map<String, Any?>) -> Unit,
) {

    /**
     * System services are read once at construction; these casts assume the context provides them.
     */
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    private val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Bound to the main looper, so the countdown, arming and notification-dismiss runnables all
     * run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * The detector's shakes are the only input that drives the countdown state machine below.
     */
    private val shakeDetector = ShakeDetector(sensorManager).also { sd ->
        sd.listener = ShakeDetector.OnShakeListener { onShake() }
    }

    /**
     * True from startCountdown until the countdown finishes or is cancelled; onShake uses it to
     * decide between starting and cancelling.
     */
    private var countdownRunning = false
    /**
     * Earliest elapsedRealtime at which a shake may cancel; 0 when no countdown is running.
     */
    private var cancelArmedAt = 0L

    /**
     * Optional latest-position provider, read when the countdown finishes.
     * When it is null or returns null, the alert is sent without a position.
     */
    var locationProvider: (() -> Pair<Double?, Double?>?)? = null

    /**
     * Held as fields so removeCallbacks can match the exact instances that were posted.
     */
    private val countdownRunnable = Runnable { onCountdownFinished() }
    /**
     * Runs CANCEL_ARMING_DELAY_MS after the countdown starts and switches the detector to its
     * cancel profile, requiring stillness before the next shake counts.
     */
    private val armCancelRunnable = Runnable {
        shakeDetector.useCancelProfile = true
        shakeDetector.requireQuietFirst = true
        Log.d(TAG, "AlertManager: cancellation window armed, waiting for 500ms of stillness")
    }

    /**
     * Only startMonitoring sets this to true and only stopMonitoring sets it back to false.
     */
    var isMonitoring: Boolean = false
        private set

    // ── Public API ──────────────────────────────────────────────

    fun startMonitoring() {
        // A repeated start would otherwise acquire another wake lock and start the detector again.
        if (isMonitoring) {
            Log.d(TAG, "AlertManager: Already monitoring, ignoring")
            return
        }
        createAlertChannel()
        acquireWakeLock()
        shakeDetector.start()
        isMonitoring = true
        Log.d(TAG, "AlertManager: Monitoring started")
    }

    /**
     * Runs every step even when not monitoring, so a pending countdown is always dropped and the
     * wake lock released.
     */
    fun stopMonitoring() {
        shakeDetector.stop()
        cancelCountdown()
        releaseWakeLock()
        isMonitoring = false
        Log.d(TAG, "AlertManager: Monitoring stopped")
    }

    // ── Shake handling ──────────────────────────────────────────

    private fun onShake() {
        // Example: a shake at t=0 starts the countdown and sets cancelArmedAt to 400. A shake at
        // t=300 is ignored, and one at t=500 cancels.
        if (!countdownRunning) {
            startCountdown()
        } else {
            // Second shake during countdown - cancel, but only once the arming
            // delay has elapsed since the countdown actually started
            if (SystemClock.elapsedRealtime() < cancelArmedAt) {
                Log.d(TAG, "AlertManager: Cancel ignored, still within ${CANCEL_ARMING_DELAY_MS}ms arming delay")
                return
            }
            onAlertCancelled()
        }
    }

    // ── Countdown ───────────────────────────────────────────────

    private fun startCountdown() {
        // Set first, so any shake delivered from here on is treated as a cancel attempt.
        countdownRunning = true
        // A shake only cancels once the arming delay has passed, so the shake that
        // opened the countdown cannot cancel it
        cancelArmedAt = SystemClock.elapsedRealtime() + CANCEL_ARMING_DELAY_MS
        // The time check in onShake and this runnable both use the same 400 ms. The check gates
        // cancelling, and the runnable switches the detector's profile.
        handler.postDelayed(armCancelRunnable, CANCEL_ARMING_DELAY_MS)
        Log.d(TAG, "AlertManager: Countdown started (${COUNTDOWN_MS}ms), cancel arms in ${CANCEL_ARMING_DELAY_MS}ms")

        // Three 200 ms pulses with 100 ms gaps; the leading 0 means the vibration starts with no
        // delay.
        vibratePattern(longArrayOf(0, 200, 100, 200, 100, 200))

        // countdownMs lets the listener show the same 8000 ms the handler waits for.
        onAlertEvent("onAlertCountdownStarted", mapOf("countdownMs" to COUNTDOWN_MS))

        // Posted last, so the alert fires only after the feedback for the start has been sent.
        handler.postDelayed(countdownRunnable, COUNTDOWN_MS)
    }

    /**
     * Shared by stopMonitoring and onAlertCancelled. The arming runnable and the detector flags
     * are reset even when no countdown is running.
     */
    private fun cancelCountdown() {
        if (countdownRunning) {
            handler.removeCallbacks(countdownRunnable)
            countdownRunning = false
        }
        // Stops a pending arm from switching the detector to the cancel profile after the
        // countdown has already ended.
        handler.removeCallbacks(armCancelRunnable)
        shakeDetector.useCancelProfile = false
        shakeDetector.requireQuietFirst = false
        cancelArmedAt = 0L
    }

    /**
     * Runs on the main thread from countdownRunnable; nothing is sent if the runnable was removed
     * first.
     */
    private fun onCountdownFinished() {
        countdownRunning = false
        // Back to the alarm profile before anything else
        handler.removeCallbacks(armCancelRunnable)
        shakeDetector.useCancelProfile = false
        // After an alert, the next trigger must again begin from stillness.
        shakeDetector.requireQuietFirst = true
        cancelArmedAt = 0L
        Log.d(TAG, "AlertManager: Countdown finished, sending alert")

        vibratePattern(longArrayOf(0, 100, 50, 100))

        // Read only now, so the position is as fresh as the provider allows; a missing provider or
        // null pair gives no coordinates.
        val position = locationProvider?.invoke()
        val longitude = position?.first
        val latitude = position?.second

        // The notification is posted before the event and the onAlertReady callback.
        showAlertSentNotification()

        onAlertEvent(
            "onAlertSent",
            buildMap {
                put("alertType", "ALARM")
                if (longitude != null) put("longitude", longitude)
                if (latitude != null) put("latitude", latitude)
            },
        )

        // Called last with the same coordinates that were put in the onAlertSent payload.
        onAlertReady(longitude, latitude)
    }

    /**
     * cancelCountdown clears requireQuietFirst, so it is set again right after.
     */
    private fun onAlertCancelled() {
        cancelCountdown()
        // The window is done with, the next shake has to stand on its own again
        shakeDetector.requireQuietFirst = true
        Log.d(TAG, "AlertManager: Alert cancelled by repeated shake")

        // One 150 ms pulse, distinct from the start and sent patterns.
        vibratePattern(longArrayOf(0, 150))
        showAlertCancelledNotification()

        onAlertEvent("onAlertCountdownCancelled", emptyMap())
    }

    // ── Notifications ───────────────────────────────────────────

    private fun createAlertChannel() {
        // Channels exist only from Android O; below that, the builder's priority is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel(ALERT_CHANNEL_ID) == null) {
                val channel = NotificationChannel(
                    ALERT_CHANNEL_ID,
                    "Alert Status",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "Alert sent/cancelled notifications"
                    enableVibration(false)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                }
                notificationManager.createNotificationChannel(channel)
            }
        }
    }

    private fun buildAlertNotification(
        title: String,
        text: String,
    ): Notification {
        // Reopens the app's launch activity on tap. With no launch intent this is null, and the
        // notification opens nothing.
        val pendingIntent = context.packageManager
            .getLaunchIntentForPackage(context.packageName)
            ?.apply { flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP }
            ?.let {
                PendingIntent.getActivity(
                    context,
                    0,
                    it,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            }

        // Auto-cancel removes the notification once it is tapped.
        return NotificationCompat.Builder(context, ALERT_CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .build()
    }

    private fun showAlertSentNotification() {
        // The alert is sent even when notifications are disabled; only a warning is logged
        warnIfNotificationsDisabled()
        // Reusing the same id replaces an earlier sent notification instead of stacking another
        // one.
        notificationManager.notify(
            ALERT_SENT_NOTIFICATION_ID,
            buildAlertNotification(
                "\u0422\u0440\u0435\u0432\u043e\u0433\u0430 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0430",
                "\u0421\u0438\u0433\u043d\u0430\u043b \u044d\u043a\u0441\u0442\u0440\u0435\u043d\u043d\u043e\u0439 \u043f\u043e\u043c\u043e\u0449\u0438 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d",
            ),
        )
    }

    private fun warnIfNotificationsDisabled() {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            Log.w(TAG, "AlertManager: notifications are disabled, the alert will not be shown")
        }
    }

    private fun showAlertCancelledNotification() {
        notificationManager.notify(
            ALERT_CANCELLED_NOTIFICATION_ID,
            buildAlertNotification(
                "\u0422\u0440\u0435\u0432\u043e\u0433\u0430 \u043e\u0442\u043c\u0435\u043d\u0435\u043d\u0430",
                "\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u0442\u0440\u0435\u0432\u043e\u0436\u043d\u043e\u0433\u043e \u0441\u0438\u0433\u043d\u0430\u043b\u0430 \u043e\u0442\u043c\u0435\u043d\u0435\u043d\u0430",
            ),
        )
        // The cancelled notice removes itself after 5 seconds. This post is not removed by
        // cancelCountdown.
        handler.postDelayed({
            notificationManager.cancel(ALERT_CANCELLED_NOTIFICATION_ID)
        }, 5000)
    }

    // ── Vibration ───────────────────────────────────────────────

    private fun vibratePattern(pattern: LongArray) {
        // From API 26, VibrationEffect is used; older devices fall back to the deprecated pattern
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (vibrator.hasAmplitudeControl()) {
                // Odd indices are the on segments. For example, [0,200,100,200,100,200] gives
                // amplitudes [0,255,0,255,0,255].
                val amplitudes = IntArray(pattern.size) { i ->
                    if (i % 2 == 1) MAX_VIBRATION_AMPLITUDE else 0
                }
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, amplitudes, -1))
            } else {
                // Without amplitude control the default strength is used; -1 means the pattern
                // does not repeat.
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
            }
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(pattern, -1)
        }
    }

    // ── Wake lock ───────────────────────────────────────────────

    private fun acquireWakeLock() {
        // Keeps a single held lock, so repeated calls do not add more holds.
        if (wakeLock?.isHeld == true) return
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "ElmeVex:ShakeDetection",
        ).apply { acquire() }
        Log.d(TAG, "AlertManager: Wake lock acquired")
    }

    private fun releaseWakeLock() {
        wakeLock?.let {
            // Checking isHeld avoids releasing a lock that the system has already let go.
            if (it.isHeld) it.release()
        }
        wakeLock = null
        Log.d(TAG, "AlertManager: Wake lock released")
    }

    companion object {
        private const val TAG = "ElmeVex"

        private const val ALERT_CHANNEL_ID = "alert_status"

        /**
         * Delay from the first shake to the alert being sent if no cancel happens.
         */
        private const val COUNTDOWN_MS = 8000L
        private const val ALERT_SENT_NOTIFICATION_ID = 2001
        private const val ALERT_CANCELLED_NOTIFICATION_ID = 2002

        // Vibration amplitude (0..255) for the "on" segments of the alert
        // vibration pattern; gaps/silence stay at 0 amplitude.
        private const val MAX_VIBRATION_AMPLITUDE = 255

        // Time after the countdown starts before a shake can cancel it
        private const val CANCEL_ARMING_DELAY_MS = 400L
    }
}
