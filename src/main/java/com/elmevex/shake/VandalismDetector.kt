/*
 * Turns raw accelerometer samples, and gyroscope rates when available, into one thrown-or-dropped
 * alert by running a four-phase state machine inside onSample. Each accelerometer sample is
 * converted to g and given a jerk estimate from the previous sample. It is then appended to the
 * rolling history and, while a capture is open, to the capture list, after which the phase decides
 * whether a release begins, is measured, awaits contact or is checked for stillness. A measured
 * release opens a capture window; when it closes, finishCapture scores peak, jerk, peak count and
 * post-peak energy through decide. Only an accepted contact followed by enough stillness reaches
 * fire, which applies the cooldown.
 */
package com.elmevex.shake

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.elmevex.shared.PatrolSyncConstants

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Detects the phone being thrown or dropped: a stretch of near free fall (at most
 * 0.45g), a hard contact after it, and then the phone lying still for a second.
 * The callback is posted to the main thread, at most once every 30 seconds.
 *
 * The detector stays dormant until [start] is called.
 */
class VandalismDetector(
    private val sensorManager: SensorManager,
    private val onVandalismDetected: () -> Unit
) : AccelerometerSource.Sink {

    /**
     * fire posts through this handler, so the callback runs on the main looper whichever thread
     * delivers samples.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        private const val NANOS_PER_MILLI = 1_000_000L

        private const val TAG = "ElmeVex"

        private val C = PatrolSyncConstants.Vandalism

        // Gaps between samples that are usable for the jerk estimate.
        private val JERK_DT_RANGE = 1L..250L
    }

    /**
     * MONITORING looks for a release, FREE_FALL measures it, WAITING_IMPACT holds while the
     * capture window fills, and VERIFYING_STILLNESS waits for the phone to settle after an
     * accepted contact.
     */
    private enum class Phase {
        MONITORING,
        FREE_FALL,
        WAITING_IMPACT,
        VERIFYING_STILLNESS
    }

    private var phase = Phase.MONITORING

    private var isRegistered = false
    /**
     * Set by start; when false, verifyStillness treats rotation as always still.
     */
    private var hasGyroscope = false

    /** The last second of samples. */
    private val rolling = ArrayDeque<Sample>()

    /**
     * Zero means no previous sample, so the first sample gets dtMs 0 and a jerk of 0, and the
     * starting values of lastXG, lastYG and lastZG never feed a jerk.
     */
    private var lastSampleAt = 0L
    private var lastXG = 0f
    private var lastYG = 0f
    private var lastZG = 1f
    /**
     * Latest gyroscope rate in degrees per second, overwritten by each gyroscope event and read
     * only by verifyStillness.
     */
    private var currentGyroDps = 0f

    /** The release being tracked. */
    private var releaseStartedAt = 0L
    /**
     * End of the release that moved the phase to WAITING_IMPACT; the WAITING_IMPACT timeout in
     * onSample is measured from it.
     */
    private var releaseEndedAt = 0L
    private var minReleaseG = 1f

    /**
     * Length and lowest g of earlier segments too short to act on, carried into the next segment
     * when the break between them is short.
     */
    private var pendingReleaseMs = 0L
    private var pendingReleaseMinG = 1f
    /**
     * End time of the last release segment; beginRelease measures the break from here.
     */
    private var lastReleaseSegmentEndedAt = 0L

    /**
     * Motion just before the release, taken over 300ms and 600ms spans when it begins; decide
     * reads these for releases that a long-fall rule does not accept.
     */
    private var pre300Energy = 0.0
    private var pre600Energy = 0.0
    private var pre600MaxG = 0f

    // A short release waits up to 1200ms for a hard contact before it is dropped.
    private var candidateUntil = 0L
    /**
     * Length and lowest g of the candidate release, handed to startCapture if a contact arrives in
     * time.
     */
    private var candidateReleaseMs = 0L
    private var candidateMinG = 1f

    /** Samples from just before the contact to the end of the capture window. */
    private val captured = ArrayList<Sample>(256)
    /**
     * Nonzero only while a capture is open; record adds each sample and calls finishCapture once a
     * sample reaches this time.
     */
    private var captureEndAt = 0L
    /**
     * Release length and lowest g stored when the capture opens, read by decide and the log lines.
     */
    private var capturedReleaseMs = 0L
    private var capturedMinReleaseG = 1f

    /**
     * Time of the peak sample of the accepted contact; the settle window runs from here.
     */
    private var impactAt = 0L
    private var stillnessStartedAt = 0L

    /**
     * Zero means no alert yet, so the first detection is never held back by the cooldown. reset
     * leaves it alone, so the cooldown survives stop and start.
     */
    private var lastAlertAt = 0L

    /**
     * timeMs comes from the sensor timestamp in milliseconds, magnitudeG is the vector length in
     * g, and jerkGps is g per second.
     */
    private data class Sample(val timeMs: Long, val magnitudeG: Float, val jerkGps: Float)

    /**
     * Resets, then subscribes the accelerometer first; a null result returns before the gyroscope
     * is tried and leaves isRegistered false, so a later start can retry.
     */
    fun start() {
        if (isRegistered) {
            Log.d(TAG, "VandalismDetector: Already started, ignoring")
            return
        }
        /**
         * History and timers from an earlier run must not mix with new samples.
         */
        reset()
        AccelerometerSource.subscribe(
            sensorManager, this, Sensor.TYPE_ACCELEROMETER,
            SensorManager.SENSOR_DELAY_FASTEST, "VandalismDetector"
        ) ?: return

        // The gyroscope is optional; without it stillness is judged on acceleration alone.
        hasGyroscope = AccelerometerSource.subscribe(
            sensorManager, this, Sensor.TYPE_GYROSCOPE,
            SensorManager.SENSOR_DELAY_FASTEST, "VandalismDetector"
        ) != null
        if (!hasGyroscope) {
            Log.w(TAG, "VandalismDetector: no gyroscope, stillness checked on acceleration only")
        }
        this.isRegistered = true
        Log.d(TAG, "VandalismDetector: Started")
    }

    /**
     * Unsubscribes and clears tracking state; lastAlertAt is kept, so a restart does not bypass
     * the cooldown.
     */
    fun stop() {
        AccelerometerSource.unsubscribe(this)
        this.isRegistered = false
        reset()
        Log.d(TAG, "VandalismDetector: Stopped")
    }

    override fun onSample(event: SensorEvent) {
        // Gyroscope events only update the rotation rate, as the length of the rad/s vector
        // converted to degrees (1 rad/s is about 57.3 dps), and never enter the history.
        if (event.sensor.type == Sensor.TYPE_GYROSCOPE) {
            currentGyroDps = Math.toDegrees(
                sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1] + event.values[2] * event.values[2])
                    .toDouble()
            ).toFloat()
            return
        }

        // Sensor timestamps are nanoseconds; for example 2_500_000_000 becomes 2500 ms.
        val now = event.timestamp / NANOS_PER_MILLI
        val xG = event.values[0] / SensorManager.GRAVITY_EARTH
        val yG = event.values[1] / SensorManager.GRAVITY_EARTH
        val zG = event.values[2] / SensorManager.GRAVITY_EARTH
        // About 1 when the phone rests and near 0 in free fall.
        val magnitudeG = sqrt((xG * xG + yG * yG + zG * zG).toDouble()).toFloat()

        val dtMs = if (lastSampleAt == 0L) 0L else now - lastSampleAt
        // Change of the g vector per second: with a 20ms gap and a change of length 0.5g, the jerk
        // is 0.5 / 0.02 = 25 g/s. Gaps outside 1..250ms, such as the first sample, a repeated
        // timestamp or a stall, give 0.
        val jerkGps = if (dtMs in JERK_DT_RANGE) {
            val dx = xG - lastXG
            val dy = yG - lastYG
            val dz = zG - lastZG
            sqrt((dx * dx + dy * dy + dz * dz).toDouble()).toFloat() / (dtMs / 1000f)
        } else {
            0f
        }
        lastSampleAt = now
        lastXG = xG
        lastYG = yG
        lastZG = zG

        // Recorded before the phase logic, so history and capture include this sample;
        // finishCapture may run inside record and change the phase that the when below sees.
        record(now, magnitudeG, jerkGps)

        // A live candidate is checked only in MONITORING; when it consumes this sample, the sample
        // cannot also begin a new release.
        if (phase == Phase.MONITORING && startCandidateContact(now, magnitudeG, jerkGps)) return

        when (phase) {
            Phase.MONITORING -> if (magnitudeG <= C.FREE_FALL_THRESHOLD_G) beginRelease(now, magnitudeG)
            Phase.FREE_FALL -> trackRelease(now, magnitudeG)
            // The timeout resets only when no capture is open.
            Phase.WAITING_IMPACT -> if (now - releaseEndedAt > C.IMPACT_WINDOW_MS && captureEndAt == 0L) {
                Log.d(TAG, "VandalismDetector: no contact within 1200ms, dropped")
                resetFall()
            }
            Phase.VERIFYING_STILLNESS -> verifyStillness(now, magnitudeG, jerkGps)
        }
    }

    /**
     * Starts a FREE_FALL segment, keeping or clearing the pending time carried from earlier
     * segments.
     */
    private fun beginRelease(now: Long, magnitudeG: Float) {
        if (lastReleaseSegmentEndedAt > 0L) {
            val gap = now - lastReleaseSegmentEndedAt
            // A release continues the pending one only after a short break.
            if (gap !in 1L..C.FRAGMENTED_MAX_GAP_MS || pendingReleaseMs <= 0L) {
                pendingReleaseMs = 0L
                pendingReleaseMinG = 1f
            }
        } else {
            pendingReleaseMs = 0L
            pendingReleaseMinG = 1f
        }
        phase = Phase.FREE_FALL
        releaseStartedAt = now
        minReleaseG = magnitudeG
        // The history already holds the current sample, because record ran first.
        capturePreReleaseEnergy(now)
    }

    private fun capturePreReleaseEnergy(now: Long) {
        // Peak magnitude and motion energy over the given span before the release.
        fun window(durationMs: Long): Pair<Float, Double> {
            val start = now - durationMs
            var maxG = 0f
            var energy = 0.0
            var previous: Sample? = null
            for (current in rolling) {
                if (current.timeMs < start || current.timeMs > now) continue
                if (current.magnitudeG > maxG) maxG = current.magnitudeG
                val prev = previous
                if (prev != null) {
                    val dt = (current.timeMs - prev.timeMs).coerceIn(0L, 50L) / 1000.0
                    val prevDelta = (prev.magnitudeG - 1f).toDouble()
                    val currDelta = (current.magnitudeG - 1f).toDouble()
                    val avgDeltaFromG = (prevDelta * prevDelta + currDelta * currDelta) / 2.0
                    energy += avgDeltaFromG * dt
                }
                previous = current
            }
            return maxG to energy
        }

        pre300Energy = window(300).second
        val pre600 = window(600)
        pre600MaxG = pre600.first
        pre600Energy = pre600.second
    }

    private fun clearCandidate() {
        candidateUntil = 0L
        candidateReleaseMs = 0L
        candidateMinG = 1f
    }

    /**
     * Returns true only when it turned the sample into a contact. An expired candidate is cleared,
     * and a sample below FRAGMENTED_CONTACT_G leaves the candidate waiting.
     */
    private fun startCandidateContact(now: Long, magnitudeG: Float, jerkGps: Float): Boolean {
        if (candidateUntil == 0L) return false
        if (now > candidateUntil) {
            clearCandidate()
            return false
        }
        if (magnitudeG < C.FRAGMENTED_CONTACT_G) return false

        phase = Phase.WAITING_IMPACT
        releaseEndedAt = now
        // The contact sample counts as the end of the release, and the capture carries the
        // candidate's length and lowest g.
        startCapture(now, candidateReleaseMs, candidateMinG)
        clearCandidate()
        return true
    }

    private fun trackRelease(now: Long, magnitudeG: Float) {
        // Samples at or below the threshold extend the segment; the first sample above it ends it.
        minReleaseG = min(minReleaseG, magnitudeG)
        if (magnitudeG <= C.FREE_FALL_THRESHOLD_G) return

        // A segment from 1000 to 1060 with 40ms pending gives totalMs 100.
        val releaseMs = now - releaseStartedAt
        val totalMs = pendingReleaseMs + releaseMs
        val totalMinG = min(pendingReleaseMinG, minReleaseG)
        lastReleaseSegmentEndedAt = now
        when {
            // The total includes any pending time carried from earlier segments. When it has no
            // length at all, both the release and the pending time are discarded.
            totalMs <= 0L -> {
                pendingReleaseMs = 0L
                pendingReleaseMinG = 1f
                resetFall()
                Log.d(
                    TAG,
                    "VandalismDetector: release ${totalMs}ms has no length, dropped (min %.2fg)".format(totalMinG)
                )
            }
            // Long enough to capture at once; any older candidate is dropped in favour of this
            // one.
            totalMs > C.TUMBLING_MIN_RELEASE_MS -> {
                clearCandidate()
                pendingReleaseMs = 0L
                pendingReleaseMinG = 1f
                phase = Phase.WAITING_IMPACT
                releaseEndedAt = now
                startCapture(now, totalMs, totalMinG)
                Log.d(
                    TAG,
                    "VandalismDetector: release ${totalMs}ms, min %.2fg".format(totalMinG)
                )
            }
            // Medium length: becomes a candidate that waits up to IMPACT_WINDOW_MS for a contact
            // in startCandidateContact.
            totalMs >= C.FRAGMENTED_MIN_RELEASE_MS -> {
                pendingReleaseMs = 0L
                pendingReleaseMinG = 1f
                candidateUntil = now + C.IMPACT_WINDOW_MS
                candidateReleaseMs = totalMs
                candidateMinG = totalMinG
                resetFall(keepCandidate = true)
            }
            else -> {
                // Shorter still: kept as pending time for the next segment.
                pendingReleaseMs = totalMs
                pendingReleaseMinG = totalMinG
                resetFall(keepCandidate = true)
            }
        }
    }

    /**
     * Copies history from CAPTURE_BEFORE_MS before now, including the current sample. Releases
     * shorter than FREE_FALL_DURATION_MS get CAPTURE_AFTER_SHORT_MS after the contact, the others
     * CAPTURE_AFTER_LONG_MS.
     */
    private fun startCapture(now: Long, releaseMs: Long, releaseMinG: Float) {
        captured.clear()
        val windowStart = now - C.CAPTURE_BEFORE_MS
        rolling.forEach { if (it.timeMs >= windowStart) captured.add(it) }
        val full = releaseMs < C.FREE_FALL_DURATION_MS
        captureEndAt = now + if (full) C.CAPTURE_AFTER_SHORT_MS else C.CAPTURE_AFTER_LONG_MS
        capturedReleaseMs = releaseMs
        capturedMinReleaseG = releaseMinG
    }

    private fun record(now: Long, magnitudeG: Float, jerkGps: Float) {
        val sample = Sample(now, magnitudeG, jerkGps)
        rolling.addLast(sample)
        // Trims history to ROLLING_WINDOW_MS, measured back from the newest sample.
        while (rolling.isNotEmpty() && now - rolling.first().timeMs > C.ROLLING_WINDOW_MS) {
            rolling.removeFirst()
        }
        if (captureEndAt == 0L) return
        // Skips a sample whose timestamp matches the last captured one.
        if (captured.lastOrNull()?.timeMs != now) captured.add(sample)
        if (now >= captureEndAt) finishCapture()
    }

    private fun finishCapture() {
        captureEndAt = 0L
        // Sorted by time, because the history copy and later samples are merged.
        val events = captured.sortedBy { it.timeMs }.also { captured.clear() }
        // Fewer than three samples are dropped; countPeaks needs a neighbour on each side.
        if (events.size < 3) {
            Log.d(TAG, "VandalismDetector: too few samples (${events.size})")
            resetFall()
            return
        }

        val peakIndex = events.indices.maxByOrNull { events[it].magnitudeG } ?: 0
        val peakMagnitudeG = events[peakIndex].magnitudeG
        val maxJerk = events.maxOf { it.jerkGps }

        var aboveMs = 0L
        var totalEnergy = 0.0
        var postEnergy = 0.0
        for (i in 1 until events.size) {
            val prev = events[i - 1]
            val curr = events[i]
            // Steps are capped at 100ms so a stall cannot dominate the energy.
            val dtMs = (curr.timeMs - prev.timeMs).coerceIn(0L, 100L)
            val prevDelta = (prev.magnitudeG - 1f).toDouble()
            val currDelta = (curr.magnitudeG - 1f).toDouble()
            val avgDeltaFromG = (prevDelta * prevDelta + currDelta * currDelta) / 2.0

            // Energy is integrated over the deviation from 1g, so a phone at rest
            // contributes about zero. Post-impact energy counts only the segments
            // that end after the peak.
            val energy = avgDeltaFromG * (dtMs / 1000.0)
            val avgMagnitude = (prev.magnitudeG + curr.magnitudeG) / 2f
            // aboveMs and totalEnergy appear only in the log lines; decide does not read them.
            if (avgMagnitude >= C.IMPACT_THRESHOLD_G) aboveMs += dtMs
            totalEnergy += energy
            if (i > peakIndex) postEnergy += energy
        }

        val spanMs = (events.last().timeMs - events.first().timeMs).coerceAtLeast(1L)
        // Logged only: 51 samples over 500ms give 100 Hz, and the span is at least 1 to avoid
        // dividing by zero.
        val samplingRateHz = (events.size - 1) * 1000.0 / spanMs
        val peaks = countPeaks(events, peakMagnitudeG)

        if (decide(peakMagnitudeG, maxJerk, peaks, postEnergy)) {
            phase = Phase.VERIFYING_STILLNESS
            // The settle window is timed from the peak sample, not from the end of the capture.
            impactAt = events[peakIndex].timeMs
            stillnessStartedAt = 0L
            Log.d(
                TAG,
                "VandalismDetector: impact %.2fg, jerk %.0f g/s, peaks %d, above %dms, energy %.4f, post %.4f, release ${capturedReleaseMs}ms, min %.2fg, %.0fHz"
                    .format(peakMagnitudeG, maxJerk, peaks, aboveMs, totalEnergy, postEnergy, capturedMinReleaseG, samplingRateHz)
            )
        } else {
            Log.d(
                TAG,
                "VandalismDetector: rejected — %.2fg, jerk %.0f g/s, peaks %d, above %dms, energy %.4f, post %.4f, release ${capturedReleaseMs}ms, min %.2fg, %.0fHz"
                    .format(peakMagnitudeG, maxJerk, peaks, aboveMs, totalEnergy, postEnergy, capturedMinReleaseG, samplingRateHz)
            )
            resetFall()
        }
    }

    private fun countPeaks(events: List<Sample>, peakMagnitudeG: Float): Int {
        // The threshold is a quarter of the way from 1g to the peak, but at least 1.2g: a 3g peak
        // gives 1.5g, and a 1.5g peak gives 1.125, raised to 1.2.
        val threshold = max(1.2f, 1f + (peakMagnitudeG - 1f).coerceAtLeast(0f) * 0.25f)
        var count = 0
        var lastPeakAt = -1L
        for (i in 1 until events.lastIndex) {
            val cur = events[i].magnitudeG
            // Ties with the previous sample still count, so a flat top counts once, at its last
            // sample; the first and last samples are never peaks.
            val localMax = cur >= events[i - 1].magnitudeG && cur > events[i + 1].magnitudeG
            if (!localMax || cur < threshold) continue
            // A peak within 20ms of the last counted one is ignored.
            if (lastPeakAt < 0L || events[i].timeMs - lastPeakAt >= 20L) {
                count++
                lastPeakAt = events[i].timeMs
            }
        }
        return count
    }

    /**
     * Long falls are checked first: without a real contact they are rejected, very long ones need
     * only LONG_FALL_JERK, and others pass on any of four contact rules. A long fall that passes
     * none falls through to the same gate as shorter releases.
     */
    private fun decide(peakMagnitudeG: Float, maxJerk: Float, peaks: Int, postEnergy: Double): Boolean {
        val releaseMs = capturedReleaseMs
        val releaseMinG = capturedMinReleaseG
        val isLongFall = releaseMs >= C.FREE_FALL_DURATION_MS
        val isVeryLongFall = isLongFall && releaseMs >= C.LONG_FALL_DURATION_MS

        // A long fall still needs a real contact.
        if (isLongFall && peakMagnitudeG < C.IMPACT_THRESHOLD_G && maxJerk < C.IMPACT_JERK) {
            Log.d(
                TAG,
                "VandalismDetector: fall ${releaseMs}ms with no real contact — %.2fg < %.1f and jerk %.0f < %.0f, dropped"
                    .format(peakMagnitudeG, C.IMPACT_THRESHOLD_G, maxJerk, C.IMPACT_JERK)
            )
            return false
        }

        if (isVeryLongFall) {
            return maxJerk >= C.LONG_FALL_JERK
        }
        if (isLongFall && (
                maxJerk >= C.UNCONDITIONAL_JERK ||
                    (maxJerk >= C.IMPACT_JERK && peaks >= C.MIN_IMPACT_PEAKS) ||
                    (peakMagnitudeG >= C.HIGH_CONTACT_G && maxJerk >= C.HIGH_CONTACT_JERK && peaks >= C.HIGH_CONTACT_PEAKS) ||
                    (peakMagnitudeG >= C.MEDIUM_HARD_G && maxJerk >= C.MEDIUM_HARD_JERK && peaks >= C.MEDIUM_HARD_PEAKS)
                )
        ) {
            return true
        }

        // Shorter releases count only when the phone was already moving before them.
        val hadPreReleaseMotion = pre600MaxG >= C.PRE600_MAX_G || pre300Energy >= C.PRE300_ENERGY || pre600Energy >= C.PRE600_ENERGY
        if (!hadPreReleaseMotion) return false

        // Each preset covers one band of release length, needs a low enough lowest g during the
        // release and a contact whose post-peak energy stays under its limit, so prolonged shaking
        // after the peak is rejected.
        val noisyContactPreset =
            releaseMs < C.LONG_FALL_DURATION_MS &&
                releaseMs >= C.FORCE_THROW_MIN_RELEASE_MS &&
                releaseMinG <= C.FORCE_RELEASE_G &&
                ((peakMagnitudeG >= C.FORCE_CONTACT_G && maxJerk >= C.FORCE_JERK && peaks >= C.FORCE_MIN_PEAKS && postEnergy <= C.FORCE_POST_ENERGY_MAX) ||
                    (peakMagnitudeG >= C.FORCE_SINGLE_CONTACT_G && maxJerk >= C.FORCE_SINGLE_JERK && postEnergy <= C.FORCE_SINGLE_POST_ENERGY_MAX)
                )

        val quieterContactPreset =
            releaseMs < C.FORCE_THROW_MIN_RELEASE_MS &&
                releaseMs >= C.TUMBLING_MIN_RELEASE_MS &&
                releaseMinG <= C.VERY_HARD_RELEASE_G &&
                ((peakMagnitudeG >= C.VERY_HARD_CONTACT_G && maxJerk >= C.VERY_HARD_JERK && peaks >= C.VERY_HARD_MIN_PEAKS && postEnergy <= C.VERY_HARD_POST_ENERGY_MAX) ||
                    (peakMagnitudeG >= C.FRAGMENTED_CONTACT_G && maxJerk >= C.FRAGMENTED_JERK && peaks >= C.FRAGMENTED_MIN_PEAKS && postEnergy <= C.FRAGMENTED_POST_ENERGY_MAX)
                )

        val oneSamplePreset =
            releaseMs <= C.TUMBLING_MIN_RELEASE_MS &&
                releaseMs >= C.FRAGMENTED_MIN_RELEASE_MS &&
                releaseMinG <= C.FREE_FALL_THRESHOLD_G &&
                ((peakMagnitudeG >= C.FRAGMENTED_CONTACT_G && maxJerk >= C.FRAGMENTED_JERK && peaks >= C.FRAGMENTED_MIN_PEAKS && postEnergy <= C.FRAGMENTED_POST_ENERGY_MAX) ||
                    (peakMagnitudeG >= C.FRAGMENTED_DIRECT_CONTACT_G && maxJerk >= C.FRAGMENTED_DIRECT_JERK && peaks >= C.FRAGMENTED_DIRECT_MIN_PEAKS && postEnergy <= C.FRAGMENTED_POST_ENERGY_MAX)
                )

        return noisyContactPreset || quieterContactPreset || oneSamplePreset
    }

    /**
     * Any non-still sample restarts the still run, and the whole wait must end within
     * SETTLE_WINDOW_MS of the impact.
     */
    private fun verifyStillness(now: Long, magnitudeG: Float, jerkGps: Float) {
        val sinceImpactMs = now - impactAt
        if (sinceImpactMs > C.SETTLE_WINDOW_MS) {
            Log.d(TAG, "VandalismDetector: never settled after the impact, dropped")
            resetFall()
            return
        }

        val accelerationStill = abs(magnitudeG - 1f) <= C.STILLNESS_TOLERANCE_G && jerkGps <= C.STILLNESS_JERK_MAX
        // Uses the last reported gyroscope rate, which may be older than this sample.
        val gyroStill = !hasGyroscope || currentGyroDps <= C.STILLNESS_ROTATION_MAX
        if (!accelerationStill || !gyroStill) {
            stillnessStartedAt = 0L
            return
        }
        if (stillnessStartedAt == 0L) stillnessStartedAt = now
        if (now - stillnessStartedAt >= C.STILLNESS_DURATION_MS) fire(now)
    }

    /**
     * Resets first, so a detection held back by the cooldown still returns to monitoring. The
     * cooldown counts from the last reported alert, not from held-back ones.
     */
    private fun fire(now: Long) {
        resetFall()
        if (lastAlertAt != 0L && now - lastAlertAt < C.COOLDOWN_MS) {
            Log.d(TAG, "VandalismDetector: within cooldown, not reporting")
            return
        }
        lastAlertAt = now
        Log.d(TAG, "VandalismDetector: vandalism confirmed")
        mainHandler.post { onVandalismDetected() }
    }

    /** Clears an in-progress fall; the sample history stays, and the early-contact candidate too when asked. */
    private fun resetFall(keepCandidate: Boolean = false) {
        // Pending release time, the pre-release energy and lastReleaseSegmentEndedAt stay, so
        // short segments can still add up across a reset.
        phase = Phase.MONITORING
        releaseStartedAt = 0L
        releaseEndedAt = 0L
        minReleaseG = 1f
        impactAt = 0L
        stillnessStartedAt = 0L
        captureEndAt = 0L
        captured.clear()
        if (!keepCandidate) {
            clearCandidate()
        }
    }

    /** Clears the fall, the sample history and the pre-release state. */
    private fun reset() {
        // isRegistered, hasGyroscope and lastAlertAt are left as they are.
        resetFall()
        rolling.clear()
        lastSampleAt = 0L
        lastXG = 0f
        lastYG = 0f
        lastZG = 1f
        currentGyroDps = 0f
        pendingReleaseMs = 0L
        pendingReleaseMinG = 1f
        lastReleaseSegmentEndedAt = 0L
        pre300Energy = 0.0
        pre600Energy = 0.0
        pre600MaxG = 0f
    }
}
