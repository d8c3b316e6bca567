package com.elmevex.sync

import android.util.Log
import com.elmevex.domain.entity.SyncError
import com.elmevex.shared.PatrolSyncContract
import kotlin.jvm.internal.Ref

/**
 * Tallies the result of one queued-op drain: bumps the synced/failed counters, and — for a
 * network or auth failure — holds the remainder of that patrol's queue back so ordering is
 * preserved. An alert op never triggers its own hold-back.
 */
internal suspend fun SyncEngine.syncOperation(
    result: Result<Unit>,
    op: Map<String, Any?>,
    opId: String,
    patrolId: String,
    synced: Ref.IntRef,
    failed: Ref.IntRef,
    heldBack: MutableSet<String>
) {
    if (result.isSuccess) {
        // GPS track batches leave the queue entirely, while other ops stay as SYNCED records.
        if (op["type"] in PatrolSyncContract.Accepts.GPS_TRACK_BATCH) {
            queueStorage.removeOperation(opId)
        } else {
            queueStorage.markStatus(opId, "SYNCED")
        }
        noteSynced(opId, (op["type"] as? String).orEmpty(), patrolId)
        synced.element++
    } else {
        // The exception message doubles as the failure class parsed below, and a missing message
        // becomes "Unknown error".
        val failureClass = result.exceptionOrNull()?.message ?: "Unknown error"
        handleOperationFailure(op, failureClass, patrolId)
        failed.element++
        val error = SyncError.fromString(failureClass)
        if ((error.isNetworkError || error.isAuthError) && op["type"] != "alert") {
            Log.d("ElmeVex", "Holding back the rest of patrol $patrolId after $opId")
            // Marking the patrol holds back its later ops so they stay in order.
            heldBack.add(patrolId)
        }
    }
}
