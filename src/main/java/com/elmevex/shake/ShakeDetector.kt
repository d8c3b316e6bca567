/*
 * Detects a shake gesture from accelerometer samples delivered through AccelerometerSource. Each
 * sample becomes gravity-free acceleration in g, either read from the linear-acceleration sensor
 * or computed by subtracting a low-pass gravity estimate. Sign flips on strongly moving axes are
 * recorded as reversals in a sliding time window. While recent strong motion, enough reversals and
 * enough distinct axes coincide, sample intervals accumulate until the trigger duration is
 * reached; then all state is cleared and the listener fires. useCancelProfile selects thresholds,
 * requireQuietFirst adds a stillness gate, and start subscribes while stop unsubscribes and clears
 * everything.
 */
package com.elmevex.shake

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorManager
import android.util.Log
import com.elmevex.shared.PatrolSyncConstants
import kotlin.math.abs
import kotlin.math.sqrt

class ShakeDetector(
    private val sensorManager: SensorManager
) : AccelerometerSource.Sink {
    companion object {
        private const val TAG = "ElmeVex"
        private val shakeConstants = PatrolSyncConstants.Shake
    }

    /**
     * Axis is 0, 1 or 2 for x, y, z; time is in milliseconds from the sensor timestamp.
     */
    private data class Reversal(val time: Long, val axis: Int)

    /**
     * Entries are appended with nondecreasing times, so pruning only needs to inspect the front.
     */
    private val reversals = ArrayDeque<Reversal>()
    /**
     * A sign of 0 means no strong reading on that axis since reset, so the first strong reading
     * can never count as a reversal.
     */
    private val lastAxisSign = IntArray(3)
    /**
     * 0 means no reversal yet on that axis, which skips the interval check for the first one.
     */
    private val lastAxisReversalAt = LongArray(3)
    private val gravity = FloatArray(3)

    private var gravityInitialized = false
    private var lastSampleAt = 0L
    private var isRegistered = false

    private var usingLinearAcceleration = false

    /**
     * Caps the credit one sample can add: a 250 ms delivery gap adds only 100 ms toward the
     * trigger.
     */
    private val MAX_SAMPLE_DT_MS = 100L
    private val NANOS_PER_MILLI = 1_000_000L

    private var accumulatedGoodMs = 0L
    private var lastGoodAt = 0L

    private var peakMagnitudeG = 0f
    private var strokesReported = 0
    private var lastStrongMotionAt = 0L

    /** When set, strokes and shakes only count after a period of stillness. */
    var requireQuietFirst = false
        set(value) {
            // Toggling discards any stillness already timed and the current attempt, so the gate
            // must be met afresh.
            if (field == value) return
            field = value
            quietSatisfied = false
            quietSince = 0L
            resetAttempt()
        }
    private var quietSince = 0L
    private var quietSatisfied = false

    /**
     * Latches true until reset or a toggle of requireQuietFirst. Any sample at or above the quiet
     * threshold restarts the timer; for example, calm samples from t=1000 pass once now - 1000
     * reaches CANCEL_QUIET_MS.
     */
    private fun quietGatePassed(now: Long, mag: Float): Boolean {
        if (quietSatisfied) return true
        if (mag >= shakeConstants.CANCEL_QUIET_THRESHOLD_G) {
            quietSince = 0L
            return false
        }
        // quietSince of 0 marks the timer as not started.
        if (quietSince == 0L) quietSince = now
        if (now - quietSince >= shakeConstants.CANCEL_QUIET_MS) {
            quietSatisfied = true
            Log.d(TAG, "ShakeDetector: 500ms of stillness — gestures count again")
        }
        return quietSatisfied
    }

    fun interface OnShakeListener {
        fun onShake()
    }

    var listener: OnShakeListener? = null

    /** Fires as each reversal in the active gesture lands: (count, totalNeeded, timestamp). */
    var onPeakProgress: ((Int, Int, Long) -> Unit)? = null

    /**
     * Strokes are suppressed while the quiet gate is unmet and capped at minReversals, so count
     * never exceeds totalNeeded.
     */
    private fun reportStroke(now: Long) {
        if (requireQuietFirst && !quietSatisfied) return
        if (strokesReported >= minReversals) return
        strokesReported++
        onPeakProgress?.invoke(strokesReported, minReversals, now)
    }

    /**
     * These getters are read on every use, so a profile switch applies from the next sample
     * onward.
     */
    private val triggerMs get() = if (useCancelProfile) shakeConstants.CANCEL_TRIGGER_MS else shakeConstants.TRIGGER_MS
    private val thresholdG get() = if (useCancelProfile) shakeConstants.CANCEL_THRESHOLD_G else shakeConstants.THRESHOLD_G
    private val minReversals get() = if (useCancelProfile) shakeConstants.CANCEL_MIN_REVERSALS_PER_SECOND else shakeConstants.MIN_REVERSALS_PER_SECOND
    private val minActiveAxes get() = shakeConstants.MIN_ACTIVE_AXES
    private val minIntervalMs get() = shakeConstants.MIN_REVERSAL_INTERVAL_MS
    private val maxIntervalMs get() = if (useCancelProfile) shakeConstants.CANCEL_MAX_REVERSAL_INTERVAL_MS else shakeConstants.MAX_REVERSAL_INTERVAL_MS

    private fun pruneOldReversals(now: Long) {
        // An entry exactly REVERSAL_WINDOW_MS old is kept because the comparison is strict.
        while (reversals.isNotEmpty() && now - reversals.first().time > shakeConstants.REVERSAL_WINDOW_MS) {
            reversals.removeFirst()
        }
    }

    /**
     * Builds a bitmask of axes: reversals on x and z give 0b101, so the count is 2.
     */
    private fun countActiveAxes(): Int {
        var axes = 0
        for (reversal in reversals) {
            axes = axes or (1 shl reversal.axis)
        }
        return Integer.bitCount(axes)
    }

    private fun registerDirectionChanges(now: Long, x: Float, y: Float, z: Float, mag: Float) {
        // Reversals are only considered on samples whose total magnitude reaches the profile
        // threshold.
        if (mag < thresholdG) return

        val axisThreshold = thresholdG * shakeConstants.AXIS_ACTIVITY_RATIO
        for (axis in 0..2) {
            val value = when (axis) {
                0 -> x
                1 -> y
                else -> z
            }
            // Weak readings leave the stored sign untouched, so a reversal is measured between two
            // strong readings of opposite sign.
            if (abs(value) < axisThreshold) continue
            // A reading of exactly zero is treated as positive.
            val nextSign = if (value >= 0f) 1 else -1
            val prevSign = lastAxisSign[axis]
            if (prevSign != 0 && nextSign != prevSign) {
                val previousAt = lastAxisReversalAt[axis]
                val interval = now - previousAt
                // The time is stored even when the interval is rejected, so the next interval is
                // measured from this flip.
                lastAxisReversalAt[axis] = now
                // The first reversal on an axis has no interval to check.
                if (previousAt != 0L && (interval > maxIntervalMs || interval < minIntervalMs)) {
                    lastAxisSign[axis] = nextSign
                    continue
                }
                reversals.addLast(Reversal(now, axis))
                reportStroke(now)
            }
            lastAxisSign[axis] = nextSign
        }
    }

    /**
     * Clears only per-attempt progress; the reversal window and axis signs survive, so a profile
     * switch keeps recent motion.
     */
    private fun resetAttempt() {
        accumulatedGoodMs = 0L
        lastGoodAt = 0L
        strokesReported = 0
        peakMagnitudeG = 0f
    }

    /**
     * Also forces gravity to be re-seeded from the next raw sample.
     */
    private fun reset() {
        resetAttempt()
        reversals.clear()
        lastAxisSign.fill(0)
        lastAxisReversalAt.fill(0L)
        lastSampleAt = 0L
        lastStrongMotionAt = 0L
        quietSince = 0L
        quietSatisfied = false
        gravityInitialized = false
    }

    fun start() {
        if (isRegistered) {
            Log.d(TAG, "ShakeDetector: Already started, ignoring")
            return
        }

        // Clearing before subscribing keeps stale reversals or gravity from a previous run out of
        // the new one.
        reset()

        // Subscribe through the shared accelerometer source.
        val primaryType = Sensor.TYPE_LINEAR_ACCELERATION
        // Linear acceleration is preferred with the plain accelerometer as fallback; on a null
        // result isRegistered stays false, so start can be retried.
        val sensor = AccelerometerSource.subscribe(
            sensorManager, this, primaryType, SensorManager.SENSOR_DELAY_GAME, "ShakeDetector", Sensor.TYPE_ACCELEROMETER
        ) ?: return
        usingLinearAcceleration = sensor.type == primaryType
        if (!usingLinearAcceleration) {
            Log.w(TAG, "ShakeDetector: no linear-acceleration sensor, subtracting gravity in software")
        }

        isRegistered = true

        Log.d(TAG, "ShakeDetector: Started (${if (usingLinearAcceleration) "linear" else "raw"}, threshold 5.5g over 450ms)")
    }

    /** Switches between the default profile and the cancel profile; resets the current attempt. */
    var useCancelProfile = false
        set(value) {
            if (field == value) return
            field = value
            resetAttempt()
        }

    override fun onSample(event: SensorEvent) {
        val now = event.timestamp / NANOS_PER_MILLI
        // The first sample contributes 0 ms, and a clock going backwards is clamped to 0.
        val dt = if (lastSampleAt == 0L) 0L else (now - lastSampleAt).coerceIn(0L, MAX_SAMPLE_DT_MS)
        lastSampleAt = now

        val linearX: Float
        val linearY: Float
        val linearZ: Float
        if (usingLinearAcceleration) {
            linearX = event.values[0]
            linearY = event.values[1]
            linearZ = event.values[2]
        } else {
            // The first raw sample only seeds the gravity estimate and produces no motion.
            if (!gravityInitialized) {
                gravity[0] = event.values[0]
                gravity[1] = event.values[1]
                gravity[2] = event.values[2]
                gravityInitialized = true
                return
            }
            val alpha = shakeConstants.GRAVITY_FILTER_ALPHA
            for (i in 0..2) {
                // Exponential low-pass: a larger alpha makes the estimate follow the raw signal
                // more slowly.
                gravity[i] = alpha * gravity[i] + (1f - alpha) * event.values[i]
            }
            linearX = event.values[0] - gravity[0]
            linearY = event.values[1] - gravity[1]
            linearZ = event.values[2] - gravity[2]
        }

        // Dividing by standard gravity expresses the axes in g, matching the thresholds.
        val xG = linearX / SensorManager.GRAVITY_EARTH
        val yG = linearY / SensorManager.GRAVITY_EARTH
        val zG = linearZ / SensorManager.GRAVITY_EARTH
        val magnitude = sqrt(xG * xG + yG * yG + zG * zG)
        if (magnitude >= thresholdG) {
            lastStrongMotionAt = now
        }
        if (magnitude > peakMagnitudeG) {
            peakMagnitudeG = magnitude
        }

        registerDirectionChanges(now, xG, yG, zG, magnitude)
        pruneOldReversals(now)

        val reversalCount = reversals.size
        val activeAxes = countActiveAxes()
        // Only counts as shaking while strong motion was seen recently.
        val impactRecent = lastStrongMotionAt != 0L && now - lastStrongMotionAt <= shakeConstants.STRONG_MOTION_GRACE_MS
        val inShakeWindow = impactRecent &&
            reversalCount >= minReversals &&
            activeAxes >= minActiveAxes
        // The gate runs after reversals are registered, so the window keeps filling while the gate
        // blocks progress.
        if (requireQuietFirst && !quietGatePassed(now, magnitude)) {
            resetAttempt()
            return
        }
        if (inShakeWindow) {
            lastGoodAt = now
            // Short lapses do not clear the total; only a gap longer than MAX_BAD_QUALITY_GAP_MS
            // does.
            accumulatedGoodMs += dt
            if (accumulatedGoodMs >= triggerMs) {
                Log.d(TAG, String.format(
                    "ShakeDetector: shake confirmed (peak %.1fg, %d reversals/s, %d axes)",
                    peakMagnitudeG, reversalCount, activeAxes
                ))
                // Clearing before notifying means the listener sees fresh state and a new shake
                // needs fresh reversals.
                reset()
                listener?.onShake()
            }
        } else if (lastGoodAt != 0L && now - lastGoodAt > shakeConstants.MAX_BAD_QUALITY_GAP_MS) {
            if (accumulatedGoodMs > 0) {
                Log.d(TAG, String.format(
                    "ShakeDetector: attempt dropped after %dms without quality — had %d/%dms, peak %.1fg, %d reversals/s, %d axes",
                    now - lastGoodAt, accumulatedGoodMs, triggerMs, peakMagnitudeG, reversalCount, activeAxes
                ))
            }
            resetAttempt()
        }
    }

    fun stop() {
        // Unsubscribes even if start never registered, then clears all state.
        AccelerometerSource.unsubscribe(this)
        isRegistered = false
        reset()
        Log.d(TAG, "ShakeDetector: Stopped")
    }
}
