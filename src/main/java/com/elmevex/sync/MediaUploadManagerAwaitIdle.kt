package com.elmevex.sync

/**
 * Idle predicate for [MediaUploadManager.awaitIdle]: idle when no upload job is in flight.
 *
 * @param callerHasInFlightJob true when an upload job is in flight.
 */
internal fun mediaUploadIdleCheck(callerHasInFlightJob: Boolean): Boolean = !callerHasInFlightJob
