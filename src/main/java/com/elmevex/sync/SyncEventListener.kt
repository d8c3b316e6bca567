package com.elmevex.sync

/**
 * Optional hook for SyncEngine events.
 */
interface SyncEventListener {
    fun onSyncStart(patrolId: String?)
    fun onSyncComplete(patrolId: String?, synced: Int, failed: Int)
    fun onOperationSynced(patrolId: String, opId: String, opType: String)
    /**
     * failureClass defaults to null, so callers without a class can omit it.
     */
    fun onOperationFailed(
        patrolId: String,
        opId: String,
        opType: String,
        message: String,
        terminal: Boolean,
        failureClass: String? = null,
    )
}
