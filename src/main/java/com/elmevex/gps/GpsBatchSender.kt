package com.elmevex.gps

import com.elmevex.domain.entity.GpsPoint
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Network send for GPS buffers, serialized with a lock so concurrent calls
 * cannot send the same snapshot twice.
 */
class GpsBatchSender(
    private val snapshot: () -> List<GpsPoint>,
    private val send: suspend (List<GpsPoint>) -> Boolean,
    private val onDelivered: (List<GpsPoint>) -> Unit
) {
    private val mutex = Mutex()

    /**
     * The lock spans snapshot, send and onDelivered. A waiting caller therefore snapshots only
     * after the earlier batch was delivered.
     */
    suspend fun sendPending(): Boolean = mutex.withLock {
        val points = snapshot()
        // An empty buffer counts as success.
        if (points.isEmpty()) return@withLock true
        // A cancelled caller cannot abandon a send midway, so onDelivered still matches what was
        // sent.
        val success = withContext(NonCancellable) { send(points) }
        if (success) onDelivered(points)
        success
    }
}
