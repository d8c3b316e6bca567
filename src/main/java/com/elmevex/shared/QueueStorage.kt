package com.elmevex.shared

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns the `sync_queue` storage: queued sync operations kept as a JSON array in MMKV.
 */
class QueueStorage(
    private val mmkv: MMKV,
    private val gson: Gson,
    private val nowMs: () -> Long = { TimeUtils.nowMs() },
    /** Resolves the employee currently signed in on this device (null = unknown). */
    private val currentEmployeeId: () -> String? = {
        try {
            // Reads the default MMKV instance, not the injected `mmkv`. Any exception, including
            // MMKV not being initialised, counts as "unknown employee".
            MMKV.defaultMMKV()?.decodeString("employee.current_id")
        } catch (e: Throwable) {
            null
        }
    },
) {
    private val pendingEntriesStorage = PendingEntriesStorage(mmkv, gson)

    companion object {
        private const val TAG = "ElmeVex"
        // The mutex lives in the companion object, so every QueueStorage instance in the process
        // shares it. Each read-modify-write of `sync_queue` goes through this lock, so one writer
        // cannot overwrite another's changes. It is not reentrant: calling one of the blocking
        // (`runBlocking`) methods from inside a `withLock` block on this mutex deadlocks.
        private val queueMutex = Mutex()
        private val UNRESOLVED_STATUSES = setOf("PENDING", "SYNCING", "FAILED")
    }

    // Adds an operation and keeps the queue sorted by priority, then creation time.
    // Caller must hold `queueMutex`.
    internal fun addOperationToQueue(operation: Map<String, Any?>) {
        // This is a whole-list read, change and write, so two unlocked callers would lose one of
        // their additions.
        val queue = getQueue().toMutableList()
        queue.add(operation)
        // Values read back from JSON are Gson numbers rather than Int or Long, so both keys are
        // read through Number. Both keys must be present, or the cast throws.
        queue.sortWith(compareBy({ (it["priority"] as Number).toInt() }, { (it["createdAt"] as Number).toLong() }))
        saveQueue(queue)
    }

    // checkpointVisitId can arrive top-level or nested inside data{}.
    private fun extractCheckpointVisitId(op: Map<String, Any?>): String? {
        val payload = op["payload"] as? String ?: return null
        return try {
            val json = gson.fromJson(payload, JsonObject::class.java) ?: return null
            // `takeIf { isJsonPrimitive }` keeps `asString` from throwing on an object or array
            // value. A top-level id wins over one nested in `data`.
            json.get("checkpointVisitId")?.takeIf { it.isJsonPrimitive }?.asString
                ?: json.getAsJsonObject("data")?.get("checkpointVisitId")?.takeIf { it.isJsonPrimitive }?.asString
        } catch (e: Exception) { null }
    }

    // True for an operation stamped with a different, non-empty employee id.
    private fun isOtherEmployees(op: Map<String, Any?>, currentEmployeeId: String): Boolean {
        // A missing or non-string employeeId counts as empty, and such an operation is never
        // treated as another employee's. That includes operations enqueued while no employee was
        // known.
        val opEmployee = op["employeeId"] as? String ?: ""
        // Standalone alerts (no patrol) are exempted; patrol-bound alerts are not.
        val isStandaloneAlert = op["type"] == "alert" && op["patrolId"] == "__standalone__"
        return opEmployee.isNotEmpty() &&
               opEmployee != currentEmployeeId &&
               !isStandaloneAlert
    }

    // Converts a JsonObject to a Map. Nested objects become maps; array elements
    // that are not objects are kept as their JSON text.
    private fun jsonObjectToMap(obj: JsonObject): Map<String, Any?> {
        val out = LinkedHashMap<String, Any?>()
        for ((k, v) in obj.entrySet()) {
            out[k] = when {
                v.isJsonNull -> null
                v.isJsonPrimitive -> {
                    val p = v.asJsonPrimitive
                    when {
                        p.isBoolean -> p.asBoolean
                        // Numbers stay as Gson's Number type, so callers must convert with toInt
                        // or toLong, never cast to Int.
                        p.isNumber -> p.asNumber
                        else -> p.asString
                    }
                }
                v.isJsonObject -> jsonObjectToMap(v.asJsonObject)
                // Array elements that are not objects are stored as their JSON text. For example,
                // `["a", 1]` becomes `["\"a\"", "1"]`, and each later save and load keeps that
                // text form.
                v.isJsonArray -> v.asJsonArray.map { if (it.isJsonObject) jsonObjectToMap(it.asJsonObject) else it.toString() }
                else -> v.toString()
            }
        }
        return out
    }

    /**
     * Removes and reports every queued operation whose employeeId (non-empty)
     * differs from [currentEmployeeId] and that is not a standalone alert.
     */
    fun purgeOtherEmployeeOperations(currentEmployeeId: String): OtherEmployeeData = runBlocking(Dispatchers.IO) {
        queueMutex.withLock {
            val queue = getQueue()
            val foreign = otherEmployeeOps(queue, currentEmployeeId)
            if (foreign.isNotEmpty()) {
                // Removal matches by id. A foreign operation with no string id is never removed,
                // and any other operation sharing a foreign id is removed with it.
                val foreignIds = foreign.mapNotNull { it["id"] as? String }.toSet()
                val remaining = queue.filter { (it["id"] as? String) !in foreignIds }
                saveQueue(remaining)
                // The summary is taken from the removed operations, so its counts match what was
                // purged.
                val data = summarise(foreign)
                Log.w(TAG, "Purged ${data.operations} operation(s) belonging to another employee " +
                    "before syncing as $currentEmployeeId (${data.alerts} alert(s) among them)")
                data
            } else {
                OtherEmployeeData()
            }
        }
    }

    fun getQueue(): List<Map<String, Any?>> {
        // A missing key reads as an empty queue. If parsing fails, the result is also empty, and
        // the next save writes over the unreadable contents.
        val json = mmkv.decodeString("sync_queue", "[]") ?: "[]"
        return try {
            parseJsonArrayToMapList(json)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse queue", e)
            emptyList()
        }
    }

    private fun parseJsonArrayToMapList(json: String): List<Map<String, Any?>> {
        // Elements that are not JSON objects are skipped.
        val arr = gson.fromJson(json, JsonArray::class.java) ?: return emptyList()
        val result = mutableListOf<Map<String, Any?>>()
        for (element in arr) {
            if (element.isJsonObject) {
                result.add(jsonObjectToMap(element.asJsonObject))
            }
        }
        return result
    }

    fun saveQueue(queue: List<Map<String, Any?>>) {
        // Takes no lock itself. Callers must hold `queueMutex` around the read that produced
        // `queue`.
        mmkv.encode("sync_queue", gson.toJson(queue))
    }

    private fun otherEmployeeOps(queue: List<Map<String, Any?>>, currentEmployeeId: String): List<Map<String, Any?>> =
        queue.filter { isOtherEmployees(it, currentEmployeeId) }

    private fun summarise(ops: List<Map<String, Any?>>): OtherEmployeeData {
        return OtherEmployeeData(
            operations = ops.size,
            unresolved = ops.count { it["status"] in UNRESOLVED_STATUSES },
            alerts = ops.count { it["type"] == "alert" },
            patrolIds = ops.mapNotNull { it["patrolId"] as? String }.distinct(),
            employeeIds = ops.mapNotNull { it["employeeId"] as? String }.distinct(),
        )
    }

    fun getActivePatrolId(): String? {
        return mmkv.decodeString("active_patrol_id")
    }

    /**
     * Read-only counterpart of [purgeOtherEmployeeOperations].
     */
    fun countOtherEmployeeOperations(currentEmployeeId: String): OtherEmployeeData = runBlocking(Dispatchers.IO) {
        queueMutex.withLock {
            summarise(otherEmployeeOps(getQueue(), currentEmployeeId))
        }
    }

    fun isActivePatrol(patrolId: String): Boolean {
        return getActivePatrolId() == patrolId
    }

    fun isNetworkError(error: String): Boolean {
        return PatrolSyncConstants.isNetworkError(error)
    }

    fun isPermanentError(error: String): Boolean {
        return PatrolSyncConstants.isPermanentError(error)
    }

    /**
     * Count pending (unresolved) operations for a specific patrol.
     */
    fun getPendingCountSync(patrolId: String): Int = runBlocking(Dispatchers.IO) {
        queueMutex.withLock {
            // CANCELLED, PERMANENT and SYNCED operations are not counted, because only
            // UNRESOLVED_STATUSES count.
            getQueue().count {
                it["patrolId"] == patrolId && (it["status"] in UNRESOLVED_STATUSES)
            }
        }
    }

    /**
     * Returns (pending, failed, syncing) counts.
     */
    fun getStatsSync(): Triple<Int, Int, Int> = runBlocking(Dispatchers.IO) {
        queueMutex.withLock {
            val queue = getQueue()
            Triple(
                queue.count { it["status"] == "PENDING" },
                queue.count { it["status"] == "FAILED" },
                queue.count { it["status"] == "SYNCING" },
            )
        }
    }

    /**
     * Cancel a pending sync operation. This prevents the operation from being
     * sent to the backend when connectivity returns.
     * Returns true if the operation was found and marked as CANCELLED.
     */
    fun cancelSync(operationId: String): Boolean = runBlocking(Dispatchers.IO) {
        queueMutex.withLock {
            val queue = getQueue().toMutableList()
            val index = queue.indexOfFirst {
                // Only PENDING operations can be cancelled. A SYNCING operation is already in
                // flight and is left alone. The cancelled entry stays in the queue and is excluded
                // from pending lists and counts.
                it["id"] == operationId && it["status"] == "PENDING"
            }
            if (index >= 0) {
                val op = queue[index].toMutableMap()
                op["status"] = "CANCELLED"
                queue[index] = op
                saveQueue(queue)
                true
            } else false
        }
    }

    /**
     * Clear all non-GPS operations for a patrol from the queue.
     * Returns the number of operations removed.
     */
    fun clearPatrolOperations(patrolId: String): Int = runBlocking(Dispatchers.IO) {
        queueMutex.withLock {
            val queue = getQueue().toMutableList()
            val initialSize = queue.size
            queue.removeAll {
                // GPS track batches for the patrol are kept; only other operation types are
                // removed.
                it["patrolId"] == patrolId && !PatrolSyncContract.Accepts.GPS_TRACK_BATCH.contains(it["type"])
            }
            val removed = initialSize - queue.size
            if (removed > 0) {
                saveQueue(queue)
                Log.d(TAG, "Cleared $removed operations for patrol $patrolId")
            }
            removed
        }
    }

    /**
     * Enqueue a new sync operation with priority and initialization.
     * Returns the operation ID.
     */
    fun enqueueSync(
        type: String,
        patrolId: String,
        payload: String,
        priority: String
    ): String = runBlocking(Dispatchers.IO) {
        queueMutex.withLock {
            val id = UUID.randomUUID().toString()

            val operation = mapOf(
                "id" to id,
                "type" to type,
                "patrolId" to patrolId,
                "payload" to payload,
                "priority" to PatrolSyncConstants.Priority.fromString(priority),
                "createdAt" to nowMs(),
                "status" to "PENDING",
                "retryCount" to 0,
                // Stamp the current employee (null when unknown) so
                // [purgeOtherEmployeeOperations] can identify the operation later.
                "employeeId" to currentEmployeeId(),
            )
            // Called while holding `queueMutex`, which meets addOperationToQueue's precondition.
            addOperationToQueue(operation)

            Log.d(TAG, "Enqueued operation $id of type $type for patrol $patrolId")

            id
        }
    }

    /**
     * Returns pending operations, optionally filtered by patrolId and excluding
     * other-employee operations, sorted by priority, then creation time.
     */
    suspend fun getPendingOperations(patrolId: String? = null): List<Map<String, Any?>> = queueMutex.withLock {
        // Never replay another employee's operations.
        val employeeId = currentEmployeeId()
        getQueue()
            .filter { op ->
                (op["status"] == "PENDING") &&
                (patrolId == null || op["patrolId"] == patrolId) &&
                (employeeId == null || !isOtherEmployees(op, employeeId))
            }
            .sortedWith(compareBy(
                { (it["priority"] as? Number)?.toInt() ?: PatrolSyncConstants.Priority.NORMAL },
                { (it["createdAt"] as? Number)?.toLong() ?: 0L },
            ))
    }

    /**
     * True if an alert operation is still unresolved.
     */
    suspend fun hasUndeliveredAlerts(): Boolean = queueMutex.withLock {
        // Unresolved means PENDING, SYNCING or FAILED. CANCELLED and PERMANENT alerts count as
        // delivered here.
        getQueue().any { it["type"] == "alert" && it["status"] in UNRESOLVED_STATUSES }
    }

    /**
     * True if a GPS track batch operation is still unresolved.
     */
    suspend fun hasUndeliveredTracks(): Boolean = queueMutex.withLock {
        getQueue().any {
            PatrolSyncContract.Accepts.GPS_TRACK_BATCH.contains(it["type"]) && it["status"] in UNRESOLVED_STATUSES
        }
    }

    /**
     * True if an unresolved checkpoint scan for [patrolId] carries [checkpointVisitId].
     */
    suspend fun hasUnresolvedCheckpointVisit(patrolId: String, checkpointVisitId: String): Boolean = queueMutex.withLock {
        getQueue().any {
            it["patrolId"] == patrolId &&
                PatrolSyncContract.Accepts.CHECKPOINT_SCAN.contains(it["type"]) &&
                it["status"] in UNRESOLVED_STATUSES &&
                extractCheckpointVisitId(it) == checkpointVisitId
        }
    }

    /**
     * Mark an operation as permanently failed. It stays in the queue until it
     * is removed, and is not returned by [getPendingOperations].
     */
    suspend fun markPermanent(operationId: String, error: String) = queueMutex.withLock {
        val queue = getQueue().toMutableList()
        val index = queue.indexOfFirst { it["id"] == operationId }
        if (index >= 0) {
            val op = queue[index].toMutableMap()
            // PERMANENT is outside UNRESOLVED_STATUSES, so pending counts, stats and the requeue
            // methods all skip it.
            op["status"] = "PERMANENT"
            op["lastError"] = error
            op["permanentAt"] = nowMs()
            queue[index] = op
            saveQueue(queue)
            Log.d(TAG, "Marked operation $operationId as PERMANENT: $error")
        }
    }

    /**
     * Update an operation status after sync attempt.
     */
    suspend fun markStatus(operationId: String, status: String) = queueMutex.withLock {
        val queue = getQueue().toMutableList()
        val index = queue.indexOfFirst { it["id"] == operationId }
        if (index >= 0) {
            val op = queue[index].toMutableMap()
            op["status"] = status
            // Only a SYNCED status gets a timestamp. Other statuses leave `syncedAt` unchanged.
            if (status == "SYNCED") {
                op["syncedAt"] = nowMs()
            }
            queue[index] = op
            saveQueue(queue)
        }
    }

    /**
     * Update an operation after sync attempt (mark FAILED + optional retry count increment).
     *
     * When [countsTowardRetries] is given it decides whether the failure counts toward the
     * retry count; when omitted, network errors ([isNetworkError]) do not count.
     * `lastError` is always recorded.
     */
    suspend fun markFailed(operationId: String, error: String, countsTowardRetries: Boolean? = null) = queueMutex.withLock {
        val queue = getQueue().toMutableList()
        val index = queue.indexOfFirst { it["id"] == operationId }
        if (index >= 0) {
            val op = queue[index].toMutableMap()
            op["status"] = "FAILED"
            op["lastError"] = error

            // An explicit `countsTowardRetries` always decides. For example, with it null, a
            // network error leaves retryCount unchanged, while any other error raises it from 0 to
            // 1.
            val counts = countsTowardRetries ?: !isNetworkError(error)
            if (counts) {
                val retryCount = (op["retryCount"] as? Number)?.toInt() ?: 0
                op["retryCount"] = retryCount + 1
                // Recorded only on the first counted failure, so it marks when the failures began.
                if (op["firstFailedAt"] == null) {
                    op["firstFailedAt"] = nowMs()
                }
                Log.d(TAG, "Backend error for $operationId, retry count: ${op["retryCount"]}")
            } else {
                Log.d(TAG, "Not counting as retry for $operationId: $error")
            }

            queue[index] = op
            saveQueue(queue)
        }
    }

    /**
     * Remove operation from queue (success case).
     */
    suspend fun removeOperation(operationId: String): Boolean = queueMutex.withLock {
        val queue = getQueue().toMutableList()
        // Removes every entry with this id, whatever its status.
        val removed = queue.removeAll { it["id"] == operationId }
        if (removed) saveQueue(queue)
        removed
    }

    /**
     * Remove a PERMANENT operation from the queue (manual deletion by user).
     * Unlike [removeOperation], this ONLY removes operations with status="PERMANENT".
     * Returns true if a permanent operation was found and removed.
     */
    fun removePermanent(operationId: String): Boolean = runBlocking(Dispatchers.IO) {
        queueMutex.withLock {
            val queue = getQueue().toMutableList()
            // An id that is present but not PERMANENT is left in place and returns false.
            val removed = queue.removeAll { it["id"] == operationId && it["status"] == "PERMANENT" }
            if (removed) {
                saveQueue(queue)
                Log.d(TAG, "Removed permanent operation $operationId")
            }
            removed
        }
    }

    /**
     * Puts SYNCING and FAILED operations (optionally only those of [patrolId])
     * back to PENDING. Returns the number of operations requeued.
     */
    suspend fun requeueUnresolved(patrolId: String? = null): Int = queueMutex.withLock {
        val queue = getQueue().toMutableList()
        // PENDING needs no change. CANCELLED, PERMANENT and SYNCED are never revived here.
        val requeueStatuses = setOf("SYNCING", "FAILED")
        var requeued = 0
        queue.forEachIndexed { index, op ->
            if ((patrolId == null || op["patrolId"] == patrolId) && op["status"] in requeueStatuses) {
                val updated = op.toMutableMap()
                updated["status"] = "PENDING"
                queue[index] = updated
                requeued++
            }
        }
        if (requeued > 0) {
            saveQueue(queue)
            Log.d(TAG, "Requeued $requeued unresolved operations for patrol ${patrolId ?: "all"}")
        }
        requeued
    }

    /**
     * Resets FAILED operations (optionally only those of [patrolId]) to PENDING
     * with a fresh retry count. Returns the number of operations reset.
     */
    fun retryAllFailedSync(patrolId: String? = null): Int = runBlocking(Dispatchers.IO) {
        queueMutex.withLock {
            val queue = getQueue().toMutableList()
            var retried = 0
            queue.forEachIndexed { index, op ->
                if (op["status"] == "FAILED" && (patrolId == null || op["patrolId"] == patrolId)) {
                    val updated = op.toMutableMap()
                    updated["status"] = "PENDING"
                    // Clearing retryCount and firstFailedAt gives the operation a fresh retry
                    // history, unlike requeueUnresolved, which keeps both. SYNCING operations are
                    // not touched.
                    updated["retryCount"] = 0
                    updated.remove("firstFailedAt")
                    queue[index] = updated
                    retried++
                }
            }
            if (retried > 0) {
                saveQueue(queue)
            }
            retried
        }
    }

    fun removePendingEntry(patrolId: String, tempId: String) {
        pendingEntriesStorage.removePendingEntry(patrolId, tempId)
    }

    /**
     * Remove a pending sensor entry.
     */
    fun removePendingSensor(patrolId: String, tempId: String) {
        pendingEntriesStorage.removePendingSensor(patrolId, tempId)
    }

    fun updatePendingEntryStatus(patrolId: String, tempId: String, status: String, serverId: String?) {
        pendingEntriesStorage.updatePendingEntryStatus(patrolId, tempId, status, serverId)
    }

    fun updatePendingSensorStatus(patrolId: String, tempId: String, status: String, serverId: String?) {
        pendingEntriesStorage.updatePendingSensorStatus(patrolId, tempId, status, serverId)
    }

    /**
     * Summary of queued operations that belong to another employee.
     */
    data class OtherEmployeeData(
        val operations: Int = 0,
        val unresolved: Int = 0,
        val alerts: Int = 0,
        val patrolIds: List<String> = emptyList(),
        val employeeIds: List<String> = emptyList(),
    ) {
        fun toMap(): Map<String, Any> = mapOf(
            "operations" to operations,
            "unresolved" to unresolved,
            "alerts" to alerts,
            "patrolIds" to patrolIds,
            "employeeIds" to employeeIds,
        )
    }

}
