package com.elmevex.shake

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log

import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Sensor streams shared between every detector that wants to listen to them.
 *
 * Each sensor type is registered once with the SensorManager, and every consumer
 * of that type rides on the same registration.
 */
object AccelerometerSource {

    private const val TAG = "ElmeVex"

    // One entry per sensor type that is currently registered
    private val streams = HashMap<Int, Stream>()

    /**
     * The manager that registered the listeners, kept so that unsubscribe can unregister without
     * being handed one. It is cleared once no stream remains.
     */
    private var managerRef: SensorManager? = null

    /**
     * Written inside the synchronized methods but read through isWakeUp, which takes no lock.
     */
    @Volatile
    private var wakeUpState: Boolean? = null

    /**
     * Whether the accelerometer stream was registered on a wake-up sensor.
     *
     * It is requested as a wake-up sensor, but some devices only have a regular one.
     *
     * Null while no accelerometer stream is registered.
     */
    val isWakeUp: Boolean?
        get() = wakeUpState

    /**
     * Receives sensor samples.
     */
    interface Sink {
        fun onSample(event: SensorEvent)
    }

    /**
     * One physical registration and everyone that rides on it.
     *
     * The listener lives here, not in any one consumer, so a sink can leave
     * without stopping the stream the others are still reading.
     */
    private class Stream(val sensor: Sensor, val isWakeUp: Boolean) {
        /**
         * Changed under the object lock, but iterated from the sensor callback, which does not
         * take that lock.
         */
        val sinks = CopyOnWriteArrayList<Sink>()

        val listener = object : SensorEventListener {
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
                // Not used by any listener here
            }

            override fun onSensorChanged(event: SensorEvent) {
                for (i in sinks.indices) sinks[i].onSample(event)
            }
        }
    }

    /**
     * Registers a sink for the requested sensor type.
     *
     * @param sensorType     sensor type to look for first, the wake-up flavour preferred
     * @param samplingPeriod sampling period passed to the SensorManager
     * @param fallbackType   sensor type to use when the requested one is missing
     * @return the sensor that will actually be read, or null when nothing is available
     */
    @Synchronized
    fun subscribe(
        sensorManager: SensorManager,
        sink: Sink,
        sensorType: Int,
        samplingPeriod: Int,
        owner: String,
        // Tried when the device has neither flavour of the requested sensor
        fallbackType: Int? = null,
    ): Sensor? {
        // A sensor type that is already being read is shared, not registered twice
        val existing = streams[sensorType]
        if (existing != null) {
            // A sink is added to a stream only once
            if (!existing.sinks.contains(sink)) {
                existing.sinks.add(sink)
                Log.d(TAG, "$owner: joined the shared ${existing.sensor.name} stream")
            } else {
                Log.d(TAG, "$owner: already reading ${existing.sensor.name}, ignoring")
            }
            return existing.sensor
        }

        // Kept apart from the chosen sensor, because the wake-up flag below only counts a wake-up
        // sensor of the requested type.
        val wakeUp = sensorManager.getDefaultSensor(sensorType, true)
        var type = sensorType
        var chosen = wakeUp ?: sensorManager.getDefaultSensor(sensorType)
        if (chosen == null && fallbackType != null) {
            type = fallbackType
            chosen = sensorManager.getDefaultSensor(fallbackType, true)
                ?: sensorManager.getDefaultSensor(fallbackType)
            if (chosen != null) {
                Log.w(TAG, "$owner: sensor type $sensorType unavailable, falling back to ${chosen.name}")
            }
        }
        if (chosen == null) {
            Log.w(TAG, "$owner: no sensor available for type $sensorType")
            return null
        }

        // Streams are keyed by the type actually read. A request for A that fell back to B is
        // stored under B, so a later request for A misses the first lookup and joins B's stream
        // here.
        val shared = streams[type]
        if (shared != null) {
            shared.sinks.addIfAbsent(sink)
            Log.d(TAG, "$owner: joined the shared ${shared.sensor.name} stream")
            return shared.sensor
        }

        // A fallback sensor is always reported as not wake-up, even when the wake-up flavour of
        // the fallback type was chosen.
        val isWakeUp = wakeUp != null && type == sensorType
        if (!isWakeUp && type == Sensor.TYPE_ACCELEROMETER) {
            Log.w(TAG, "$owner: no wake-up accelerometer on this device, relying on the wake lock")
        }
        val stream = Stream(chosen, isWakeUp)
        // Entered before registering and removed again if the manager refuses.
        streams[type] = stream

        // A refused sampling rate falls back to SENSOR_DELAY_GAME
        val registered = try {
            sensorManager.registerListener(
                stream.listener, chosen,
                samplingPeriod,
            )
        } catch (e: SecurityException) {
            Log.w(TAG, "$owner: high sampling rate refused, falling back to SENSOR_DELAY_GAME", e)
            sensorManager.registerListener(
                stream.listener, chosen, SensorManager.SENSOR_DELAY_GAME,
            )
        }

        // Dropping the stream on refusal means the next subscribe for this type starts from
        // scratch instead of joining a dead stream.
        if (!registered) {
            streams.remove(type)
            Log.e(TAG, "$owner: sensor manager refused registration on ${chosen.name}")
            return null
        }
        managerRef = sensorManager
        // The sink is added only after registration succeeds, so a refused subscribe leaves no
        // sink behind.
        stream.sinks.add(sink)

        // Only the accelerometer's flavour is tracked
        if (type == Sensor.TYPE_ACCELEROMETER) {
            wakeUpState = isWakeUp
        }

        Log.d(TAG, "$owner: registered on ${chosen.name} (wakeUp=$isWakeUp, range=${chosen.maximumRange})")
        return chosen
    }

    /**
     * Removes a sink. Pass the exact instance that was subscribed, otherwise the
     * identity check will not match and nothing will be removed.
     */
    @Synchronized
    fun unsubscribe(sink: Sink) {
        // Types are collected first because entries cannot be removed from the HashMap while
        // iterating over it.
        val emptied = ArrayList<Int>()

        for ((type, stream) in streams) {
            // A sink subscribed to several types is removed from every one of them. Only streams
            // it actually left are checked for emptiness.
            if (stream.sinks.remove(sink) && stream.sinks.isEmpty()) {
                emptied.add(type)
            }
        }

        for (type in emptied) {
            val stream = streams.remove(type) ?: continue
            managerRef?.unregisterListener(stream.listener)
            if (type == Sensor.TYPE_ACCELEROMETER) wakeUpState = null
            Log.d(TAG, "${stream.sensor.name} stream stopped, nobody left reading")
        }

        // The next successful subscribe sets the manager again.
        if (streams.isEmpty()) managerRef = null
    }
}
