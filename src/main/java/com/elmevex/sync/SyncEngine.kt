/*
 * Drains a stored queue of patrol operations by sending each one to the server and recording what
 * happened. syncAll and syncPatrol each run one pass under a mutex that every engine instance
 * shares. The pass requeues unresolved operations, reads the pending list and marks each operation
 * SYNCING. It then dispatches the operation by type to a sender that reads the payload and calls
 * the HTTP client. On success the operation is removed from the queue. On failure
 * handleOperationFailure classifies the error and either keeps the operation for a retry or drops
 * it, and the rest of that patrol's operations are skipped for the pass. Pending entries and
 * sensors keyed by tempId are updated or removed to match, and the event listener hears start,
 * per-operation and completion events.
 */
package com.elmevex.sync

import android.util.Log
import com.google.gson.Gson
import com.elmevex.di.ServiceLocator
import com.elmevex.domain.entity.SyncError
import com.elmevex.domain.entity.SyncResult
import com.elmevex.guard.GuardCore
import com.elmevex.shared.PatrolHttpClient
import com.elmevex.shared.PatrolSyncConstants
import com.elmevex.shared.PatrolSyncContract
import com.elmevex.shared.QueueStorage
import com.elmevex.shared.TimeUtils
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Core sync engine for processing operation queue.
 */
class SyncEngine(
    private val httpClient: PatrolHttpClient,
    internal val queueStorage: QueueStorage,
    private val gson: Gson,
    private val eventListener: SyncEventListener? = null,
    private val nowMs: () -> Long = { TimeUtils.nowMs() }
) {
    companion object {
        private const val TAG = "ElmeVex"
        /**
         * Because the mutex lives in the companion object, two SyncEngine instances in one process
         * still cannot run passes at the same time.
         */
        private val syncMutex = Mutex()
    }

    /**
     * Runs one sync pass at a time. A caller that arrives while another pass is
     * running waits for it to finish.
     */
    private suspend fun onePass(block: suspend () -> SyncResult): SyncResult {
        // This check only decides whether to log. The exclusion itself comes from withLock below,
        // which suspends the caller until the running pass releases the lock.
        if (syncMutex.isLocked) {
            Log.d(TAG, "Another sync pass is running, waiting for it")
        }
        // withLock releases the lock when block returns, throws or is cancelled, so a failed pass
        // does not block later ones.
        return syncMutex.withLock { block() }
    }

    /**
     * Sync all pending operations.
     *
     * @param shouldContinue polled before each operation; once it returns false, the
     *   remaining operations are left in the queue for the next run.
     */
    suspend fun syncAll(shouldContinue: () -> Boolean = { true }): SyncResult {
        // shouldContinue is handed through unchanged, so the caller decides when a long pass
        // yields.
        return onePass { runSync(null, shouldContinue) }
    }

    /**
     * Sync operations for a specific patrol.
     * @param patrolId The patrol ID to sync (should not be null for this method)
     */
    suspend fun syncPatrol(patrolId: String): SyncResult {
        // The predicate here is always true, so a patrol pass ends early only through coroutine
        // cancellation.
        return onePass { runSync(patrolId, { true }) }
    }

    // A null patrolId means every patrol. The counts cover only operations that were attempted.
    // Skipped and interrupted operations stay in the queue and are not counted.
    private suspend fun runSync(patrolId: String?, shouldContinue: () -> Boolean): SyncResult {
        eventListener?.onSyncStart(patrolId)
        var synced = 0
        var failed = 0

        // This runs before the pending list is read, so anything it puts back is picked up in this
        // same pass.
        queueStorage.requeueUnresolved(patrolId)

        val operations = queueStorage.getPendingOperations(patrolId)

        // The listener still gets onSyncComplete with zero counts, so the start event has a
        // matching completion event on this path too.
        if (operations.isEmpty()) {
            Log.d(TAG, "No pending operations")
            eventListener?.onSyncComplete(patrolId, 0, 0)
            return SyncResult(success = true, synced = 0, failed = 0)
        }

        Log.d(TAG, "Processing ${operations.size} pending operations")

        // Patrols whose operations are skipped for the rest of this pass.
        val blockedPatrols = mutableSetOf<String>()

        for (op in operations) {
            // Stop between operations if the pass has been cancelled.
            coroutineContext.ensureActive()

            // This is checked before markStatus, so the operation that would have been next keeps
            // its current status instead of being left as SYNCING.
            if (!shouldContinue()) {
                Log.d(TAG, "Sync interrupted, leaving the rest of the queue for the next run")
                break
            }

            // An operation without a string id is skipped without being counted or changed.
            val operationId = op["id"] as? String ?: continue
            // In a patrol pass the requested id replaces the operation's own patrolId for blocking
            // and failure handling. In a full pass, an operation without a patrolId is skipped.
            val opPatrolId = patrolId ?: ((op["patrolId"] as? String) ?: continue)

            // Once any operation of a patrol fails, later operations of that patrol are not
            // attempted in this pass. This keeps a patrol's operations from being applied out of
            // order. For example, with A1, A2 and B1 where A1 fails, A2 is skipped and B1 still
            // runs, giving failed=1 and synced=1 if B1 succeeds.
            if (opPatrolId in blockedPatrols) continue

            queueStorage.markStatus(operationId, "SYNCING")

            // syncOperation reports problems as a failed Result instead of throwing, so a bad
            // operation takes the failure path below.
            val result = syncOperation(op)

            // Recording the outcome has to finish even if the pass is cancelled meanwhile.
            withContext(NonCancellable) {
                if (result.isSuccess) {
                    synced++
                    queueStorage.removeOperation(operationId)
                    // A missing type is reported to the listener as an empty string.
                    noteSynced(operationId, op["type"] as? String ?: "", opPatrolId)
                } else {
                    failed++
                    val error = result.exceptionOrNull()?.message ?: "Unknown error"
                    blockedPatrols.add(opPatrolId)
                    // The patrol is blocked before the failure is handled, so even an operation
                    // that will be retried stops the rest of its patrol in this pass.
                    handleOperationFailure(op, error, opPatrolId)
                }
            }
        }

        eventListener?.onSyncComplete(patrolId, synced, failed)
        // success is true whenever the loop finishes, even if every operation failed. Callers have
        // to read failed to see problems.
        return SyncResult(success = true, synced = synced, failed = failed)
    }

    /**
     * Sync a single operation.
     */
    suspend fun syncOperation(op: Map<String, Any?>): Result<Any?> {
        // A missing type or patrolId becomes a failed Result whose message is then classified in
        // handleOperationFailure.
        val type = op["type"] as? String ?: return Result.failure(Exception("Missing type"))
        val patrolId = op["patrolId"] as? String ?: return Result.failure(Exception("Missing patrolId"))
        // A missing payload parses as an empty map, so the per-type senders report their own
        // "Missing ..." errors.
        val payloadJson = op["payload"] as? String ?: "{}"

        // For an untyped Map, Gson turns JSON numbers into Double and nested objects into maps.
        // The "as? Number", "as? Double" and "as? Map" casts below rely on this. A JSON literal
        // null parses to null and becomes an empty map.
        val payload = try {
            @Suppress("UNCHECKED_CAST")
            gson.fromJson(payloadJson, Map::class.java) as? Map<String, Any?> ?: emptyMap()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse payload JSON: $payloadJson", e)
            return Result.failure(Exception("Invalid payload JSON: ${e.message}"))
        }

        val clientOperationId = op["id"] as? String

        // Branches are tried in order, so a type listed in more than one Accepts set goes to the
        // first matching sender.
        return when {
            PatrolSyncContract.Accepts.CHECKPOINT_SCAN.contains(type) ->
                syncCheckpointScan(patrolId, payload, clientOperationId)

            PatrolSyncContract.Accepts.ADD_COMMENT.contains(type) ->
                syncComment(patrolId, payload, clientOperationId)

            PatrolSyncContract.Accepts.ADD_WORK.contains(type) ->
                syncWork(patrolId, payload, clientOperationId)

            PatrolSyncContract.Accepts.ADD_ISSUE.contains(type) ->
                syncIssue(patrolId, payload, clientOperationId)

            PatrolSyncContract.Accepts.ADD_SENSOR.contains(type) ->
                syncSensor(patrolId, payload, clientOperationId)

            PatrolSyncContract.Accepts.ALERT.contains(type) ->
                syncAlert(patrolId, payload, op, clientOperationId)

            PatrolSyncContract.Accepts.GPS_TRACK_BATCH.contains(type) ->
                syncGpsTrack(patrolId, payload, clientOperationId)

            else -> {
                Log.w(TAG, "Unknown operation type: $type")
                Result.failure(Exception("Unknown operation type: $type"))
            }
        }
    }

    private suspend fun syncCheckpointScan(
        patrolId: String,
        payload: Map<String, Any?>,
        clientOperationId: String?
    ): Result<Any?> {
        // Top-level first, nested in data second.
        val data = payload["data"] as? Map<String, Any?>
        // The elvis chain takes the first non-null value before the cast. If payload
        // checkpointVisitId is a number such as 12.0, the cast yields null and the operation
        // fails, even if data holds a string id.
        val checkpointVisitId = (payload["checkpointVisitId"] ?: data?.get("checkpointVisitId")) as? String
            ?: return Result.failure(Exception("Missing checkpointVisitId"))
        // The start time is looked up in this order: payload startedAt, payload visitedAt, data
        // startedAt, data visitedAt. A missing start or end time is passed to the client as null.
        val startedAt = (payload["startedAt"] ?: payload["visitedAt"]
            ?: data?.get("startedAt") ?: data?.get("visitedAt")) as? String
        val endedAt = (payload["endedAt"] ?: data?.get("endedAt")) as? String

        return httpClient.visitCheckpoint(patrolId, checkpointVisitId, startedAt, endedAt, clientOperationId)
    }

    private suspend fun syncComment(
        patrolId: String,
        payload: Map<String, Any?>,
        clientOperationId: String?
    ): Result<Any?> {
        val data = payload["data"] as? Map<String, Any?>
        // Only a string is accepted as text. A non-string value fails the same way as an absent
        // one.
        val text = (payload["text"] ?: data?.get("text")) as? String
            ?: return Result.failure(Exception("Missing comment text"))
        val actionAt = (payload["actionAt"] ?: data?.get("actionAt")) as? String

        return httpClient.addComment(patrolId, text, actionAt, clientOperationId)
    }

    private suspend fun syncIssue(
        patrolId: String,
        payload: Map<String, Any?>,
        clientOperationId: String?
    ): Result<Any?> {
        val data = payload["data"] as? Map<String, Any?>
        val checkpointVisitId = (payload["checkpointVisitId"] ?: data?.get("checkpointVisitId")) as? String
            ?: return Result.failure(Exception("Missing checkpointVisitId"))
        // toString accepts any type here, so a numeric description of 5 arrives as "5.0" after
        // Gson's Double parsing. An absent field is sent as an empty string.
        val description = (payload["description"] ?: data?.get("description"))?.toString() ?: ""
        val note = (payload["note"] ?: data?.get("note"))?.toString() ?: ""
        val tempId = (payload["tempId"] ?: data?.get("tempId"))?.toString()
        val actionAt = (payload["actionAt"] ?: data?.get("actionAt")) as? String

        val result = httpClient.addIssue(patrolId, checkpointVisitId, description, note, actionAt, clientOperationId)

        // Update PendingEntries on success
        if (result.isSuccess && tempId != null) {
            // For a patrol that is not active, the local entry is removed outright. For the active
            // patrol it is kept and marked synced.
            if (!queueStorage.isActivePatrol(patrolId)) {
                queueStorage.removePendingEntry(patrolId, tempId)
                Log.d(TAG, "add_issue: Removed pending entry $tempId (report mode)")
            } else {
                queueStorage.updatePendingEntryStatus(patrolId, tempId, "synced", null)
                Log.d(TAG, "add_issue: Updated pending entry $tempId to synced")
            }
        }

        return result
    }

    // Same field rules and pending-entry handling as syncIssue, sent through addWork.
    private suspend fun syncWork(
        patrolId: String,
        payload: Map<String, Any?>,
        clientOperationId: String?
    ): Result<Any?> {
        val data = payload["data"] as? Map<String, Any?>
        val checkpointVisitId = (payload["checkpointVisitId"] ?: data?.get("checkpointVisitId")) as? String
            ?: return Result.failure(Exception("Missing checkpointVisitId"))
        val description = (payload["description"] ?: data?.get("description"))?.toString() ?: ""
        val note = (payload["note"] ?: data?.get("note"))?.toString() ?: ""
        val tempId = (payload["tempId"] ?: data?.get("tempId"))?.toString()
        val actionAt = (payload["actionAt"] ?: data?.get("actionAt")) as? String

        val result = httpClient.addWork(patrolId, checkpointVisitId, description, note, actionAt, clientOperationId)

        // Update PendingEntries on success
        if (result.isSuccess && tempId != null) {
            if (!queueStorage.isActivePatrol(patrolId)) {
                queueStorage.removePendingEntry(patrolId, tempId)
                Log.d(TAG, "add_work: Removed pending entry $tempId (report mode)")
            } else {
                queueStorage.updatePendingEntryStatus(patrolId, tempId, "synced", null)
                Log.d(TAG, "add_work: Updated pending entry $tempId to synced")
            }
        }

        return result
    }

    private suspend fun syncSensor(
        patrolId: String,
        payload: Map<String, Any?>,
        clientOperationId: String?
    ): Result<Any?> {
        val data = payload["data"] as? Map<String, Any?>
        val checkpointVisitId = (payload["checkpointVisitId"] ?: data?.get("checkpointVisitId")) as? String
            ?: return Result.failure(Exception("Missing checkpointVisitId"))
        // The sensor id must be a string, while the value may be any Number.
        val sensorId = (payload["sensorId"] ?: data?.get("sensorId")) as? String
            ?: return Result.failure(Exception("Missing sensorId"))
        // Any Number is accepted as the value, not only Double.
        val value = ((payload["value"] ?: data?.get("value")) as? Number)?.toDouble()
            ?: return Result.failure(Exception("Missing sensor value"))
        val tempId = (payload["tempId"] ?: data?.get("tempId"))?.toString()
        // Unlike issue and work notes, a non-string note is dropped to null instead of being
        // stringified.
        val note = (payload["note"] ?: data?.get("note")) as? String
        val actionAt = (payload["actionAt"] ?: data?.get("actionAt")) as? String

        val result = httpClient.addSensor(patrolId, checkpointVisitId, sensorId, value, note, actionAt, clientOperationId)

        // Update PendingSensors on success
        if (result.isSuccess && tempId != null) {
            if (!queueStorage.isActivePatrol(patrolId)) {
                queueStorage.removePendingSensor(patrolId, tempId)
                Log.d(TAG, "add_sensor: Removed pending sensor $tempId (report mode)")
            } else {
                queueStorage.updatePendingSensorStatus(patrolId, tempId, "synced", null)
                Log.d(TAG, "add_sensor: Updated pending sensor $tempId to synced")
            }
        }

        return result
    }

    private suspend fun syncGpsTrack(
        patrolId: String,
        payload: Map<String, Any?>,
        clientOperationId: String?
    ): Result<Any?> {
        // The point list is passed as parsed; its elements are not checked here.
        val points = payload["points"] as? List<*> ?: return Result.failure(Exception("Missing points"))

        return httpClient.postGpsTrack(patrolId, points, clientOperationId)
    }

    private suspend fun syncAlert(
        patrolId: String,
        payload: Map<String, Any?>,
        op: Map<String, Any?>,
        clientOperationId: String?
    ): Result<Any?> {
        // Accepts both key sets: alertType/longitude/latitude and type/lon/lat
        val alertType = (payload["alertType"] ?: payload["type"]) as? String ?: "ALARM"

        // Coordinates must be JSON numbers. Any other value is sent as null instead of failing the
        // operation.
        val longitude = (payload["longitude"] ?: payload["lon"]) as? Double
        val latitude = (payload["latitude"] ?: payload["lat"]) as? Double

        // triggeredAt: payload first, then op.createdAt
        val triggeredAt = payload["triggeredAt"] as? String
            ?: (op["createdAt"] as? Number)?.let { TimeUtils.toIso(it.toLong()) }

        // patrolId: null for standalone alerts
        val effectivePatrolId = if (patrolId == "__standalone__") null else patrolId

        return httpClient.createAlert(alertType, longitude, latitude, effectivePatrolId, triggeredAt, clientOperationId)
    }

    /** Decides whether a failed operation is retried or dropped from the queue. */
    internal suspend fun handleOperationFailure(op: Map<String, Any?>, error: String, patrolId: String) {
        // Without an operation id nothing is recorded, and the operation stays in whatever state
        // markStatus left it.
        val operationId = op["id"] as? String ?: return
        // retryCount comes from the operation as read at the start of the pass, before markFailed
        // below updates the stored copy.
        val retryCount = (op["retryCount"] as? Number)?.toInt() ?: 0
        // SyncError.fromString classifies the message. Only the Http variant carries an errorCode.
        val syncError = SyncError.fromString(error)
        val errorCode = (syncError as? SyncError.Http)?.errorCode
        val opType = op["type"] as? String

        Log.d(TAG, "handleOperationFailure: opId=$operationId, error=$error, " +
            "type=${syncError::class.simpleName}, errorCode=$errorCode, " +
            "isPermanent=${syncError.isPermanent}, isNetwork=${syncError.isNetworkError}")

        // For these error codes the server no longer accepts the patrol, so it is dropped locally.
        if (errorCode != null && errorCode in PatrolSyncConstants.PATROL_GONE_ERROR_CODES) {
            // Dropping the patrol does not end handling. The operation still goes through the
            // checks below, and a failed drop is only logged.
            runCatching { GuardCore.dropPatrol(ServiceLocator.instance.applicationContext, patrolId, "server refused with $errorCode") }
                .onFailure { Log.w(TAG, "Could not drop the finished patrol: ${it.message}") }
        }

        // The visit may just not have been synced yet: while it is still unresolved
        // in the queue, retry instead of dropping.
        if (errorCode == "CheckpointVisitNotFoundException") {
            val visitId = extractCheckpointVisitId(op)
            if (visitId != null && queueStorage.hasUnresolvedCheckpointVisit(patrolId, visitId)) {
                Log.d(TAG, "CheckpointVisitNotFoundException for $operationId looks like a sync-ordering race (visit $visitId still unresolved) — retrying instead of dropping")
                queueStorage.markFailed(operationId, error)
                updatePendingData(op, "failed")
                noteFailed(operationId, opType ?: "", patrolId, error, dropped = false, errorCode = errorCode)
                return
            }
        }

        // markPermanent records the error before removePermanent takes the operation out of the
        // queue. Its local pending data is removed too.
        if (syncError.isPermanent) {
            Log.d(TAG, "Permanent error detected, removing from queue: $operationId - $error")
            queueStorage.markPermanent(operationId, error)
            queueStorage.removePermanent(operationId)
            removePendingData(op)
            noteFailed(operationId, opType ?: "", patrolId, "Permanent failure: $error", dropped = true, errorCode = errorCode)
            return
        }

        // Network errors don't increment retryCount — just mark as failed for UI
        if (syncError.isNetworkError) {
            Log.d(TAG, "Network error for $operationId, will retry when online (no retry increment)")
            // The false argument leaves the retry count unchanged, so offline time never uses up
            // attempts.
            queueStorage.markFailed(operationId, error, false)
            updatePendingData(op, "failed")
            noteFailed(operationId, opType ?: "", patrolId, error, dropped = false, errorCode = errorCode)
            return
        }

        // No session — wait for sign-in. Don't increment retryCount (like network errors).
        if (syncError.isAuthError) {
            Log.d(TAG, "No session for $operationId, waiting for sign-in (no retry increment)")
            queueStorage.markFailed(operationId, error, false)
            updatePendingData(op, "failed")
            noteFailed(operationId, opType ?: "", patrolId, error, dropped = false, errorCode = errorCode)
            return
        }

        // Any other error counts as an attempt.
        queueStorage.markFailed(operationId, error, true)

        // Alerts are never dropped by the retry limit; they stay in the queue as failed.
        if (opType == "alert") {
            updatePendingData(op, "failed")
            noteFailed(operationId, opType, patrolId, error, dropped = false, errorCode = errorCode)
            return
        }

        // An operation is dropped only after at least 3 refusals spread over at least 600s.
        val newRetryCount = retryCount + 1
        val now = nowMs()
        val firstFailedAt = (op["firstFailedAt"] as? Number)?.toLong() ?: now
        val elapsedMs = now - firstFailedAt

        if (newRetryCount >= PatrolSyncContract.Sync.MAX_RETRIES && elapsedMs >= PatrolSyncContract.Sync.FAILURE_WINDOW_MS) {
            Log.d(TAG, "Max retries exceeded (${newRetryCount}/3 over ${elapsedMs / 1000}s), removing from queue: $operationId")
            queueStorage.markPermanent(operationId, "Max retries exceeded: $error")
            queueStorage.removePermanent(operationId)
            removePendingData(op)
            noteFailed(operationId, opType ?: "", patrolId, error, dropped = true, errorCode = errorCode)
            return
        }

        // This branch only logs. Control falls through to the retry path below.
        if (newRetryCount >= PatrolSyncContract.Sync.MAX_RETRIES) {
            // Too many refusals, but over a too-short stretch of time - wait, retry later.
            Log.d(TAG, "Operation $operationId refused $newRetryCount times over ${elapsedMs / 1000}s, kept until it has been refused for 600s")
        }

        // Update pending data status to "failed" for UI feedback
        updatePendingData(op, "failed")
        noteFailed(operationId, opType ?: "", patrolId, error, dropped = false, errorCode = errorCode)
    }

    /** Logs a failed operation and reports it to the event listener. */
    private fun noteFailed(operationId: String, type: String, patrolId: String, error: String, dropped: Boolean, errorCode: String?) {
        Log.w(TAG, "Operation $operationId failed (${if (dropped) "dropped" else "will retry"}, errorCode=$errorCode): $error")
        eventListener?.onOperationFailed(operationId, type, patrolId, error, dropped, errorCode)
    }

    /** Logs a synced operation and reports it to the event listener. */
    internal fun noteSynced(operationId: String, type: String, patrolId: String) {
        Log.d(TAG, "Operation $operationId synced successfully")
        eventListener?.onOperationSynced(operationId, type, patrolId)
    }

    /** Extract checkpointVisitId from an op payload. */
    private fun extractCheckpointVisitId(op: Map<String, Any?>): String? {
        val json = op["payload"] as? String ?: return null
        val map = try {
            val root = JSONObject(json)
            root.keys().asSequence().associateWith { root.opt(it) }
        } catch (_: Exception) { return null }
        val data = (map["data"] as? JSONObject)?.let { obj -> obj.keys().asSequence().associateWith { obj.opt(it) } }
        return (map["checkpointVisitId"] ?: data?.get("checkpointVisitId"))?.toString()
    }

    /** Extract tempId from an operation payload. */
    private fun extractTempId(op: Map<String, Any?>): String? {
        val json = op["payload"] as? String ?: return null
        val map = try {
            val root = JSONObject(json)
            root.keys().asSequence().associateWith { root.opt(it) }
        } catch (_: Exception) { return null }
        val data = (map["data"] as? JSONObject)?.let { obj -> obj.keys().asSequence().associateWith { obj.opt(it) } }
        return (map["tempId"] ?: data?.get("tempId"))?.toString()
    }

    /** Remove pending data for a permanently failed operation. */
    private fun removePendingData(op: Map<String, Any?>) {
        val patrolId = op["patrolId"] as? String ?: return
        val type = op["type"] as? String ?: return

        val tempId = extractTempId(op) ?: return

        when (type) {
            "add_issue", "add_work" -> {
                queueStorage.removePendingEntry(patrolId, tempId)
                Log.d(TAG, "Removed pending entry $tempId for permanent op ${op["id"]}")
            }
            "add_sensor" -> {
                queueStorage.removePendingSensor(patrolId, tempId)
                Log.d(TAG, "Removed pending sensor $tempId for permanent op ${op["id"]}")
            }
        }
    }

    /** Update pending data status for UI feedback. */
    private fun updatePendingData(op: Map<String, Any?>, status: String) {
        val patrolId = op["patrolId"] as? String ?: return
        val type = op["type"] as? String ?: return

        val tempId = extractTempId(op) ?: return

        when (type) {
            "add_issue", "add_work" -> {
                queueStorage.updatePendingEntryStatus(patrolId, tempId, status, null)
                Log.d(TAG, "Updated pending entry $tempId to $status for op ${op["id"]}")
            }
            "add_sensor" -> {
                queueStorage.updatePendingSensorStatus(patrolId, tempId, status, null)
                Log.d(TAG, "Updated pending sensor $tempId to $status for op ${op["id"]}")
            }
        }
    }

}
