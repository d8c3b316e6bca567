package com.elmevex.sync

/**
 * Optional hook for SyncEngine events.
 */
interface SyncEventListener {
    fun onSyncStart(patrolId: String?)
    fun onSyncComplete(patrolId: String?, synced: Int, failed: Int)
    fun onOperationSynced(operationId: String, type: String, patrolId: String)
    /**
     * errorCode defaults to null, so callers without a code can omit it.
     */
    fun onOperationFailed(
        operationId: String,
        type: String,
        patrolId: String,
        error: String,
        dropped: Boolean,
        errorCode: String? = null,
    )
}
