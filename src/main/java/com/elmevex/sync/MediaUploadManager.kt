package com.elmevex.sync

import android.content.ContentResolver
import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import com.elmevex.domain.entity.MediaUploadEntry
import com.elmevex.domain.entity.MediaUploadStatus
import com.elmevex.shared.PatrolSyncConstants
import com.elmevex.shared.TokenManager
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * MediaUploadManager - Handles queued media uploads with retry
 */
class MediaUploadManager(
    private val context: Context,
    private val mmkv: MMKV,
    private val tokenManager: TokenManager,
    contentResolver: ContentResolver,
    private val gson: Gson,
    private val eventEmitter: (String, Map<String, Any>) -> Unit,
    private val isOnlineCheck: () -> Boolean = { true },
    private val httpClient: MediaUploadHttpClient = MediaUploadHttpClient(tokenManager, gson),
    private val fileUtils: MediaFileUtils = MediaFileUtils(context, contentResolver)
) {
    // SupervisorJob keeps one failed launch from cancelling the scope. After cleanup cancels it,
    // launches in retryUpload do not run.
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    // Queue processing mutex and lifecycle flags - SHARED between instances using companion object
    companion object {
        private const val TAG = "ElmeVex"
        private const val MEDIA_QUEUE_KEY = "media_upload_queue"
        private const val MAX_RETRIES = 5
        private const val STUCK_UPLOAD_THRESHOLD_MS = 90_000L // 90 seconds - stuck if in progress longer than this
        /**
         * Upload-queue lifecycle. `isProcessing` is true while any owner runs [processQueue].
         * Owning it on the companion makes it process-wide.
         */
        private val isProcessing = MutableStateFlow(false)

        /**
         * Process-wide mutual exclusion over the upload-queue READ→MUTATE→WRITE critical section.
         * Coroutines can't hold a `synchronized` monitor across a suspension point, so a
         * [kotlinx.coroutines.sync.Mutex] is used instead (suspends without holding a thread).
         */
        private val queueMutex = Mutex()

        /**
         * Set while a processing pass is owed to run. It closes the runner-exit → re-check race: the
         * runner drains until this stops being set. A submitter sets it, then either wins [isProcessing]
         * itself or the runner that holds it sees this flag on its next loop iteration.
         */
        private val passRequested = AtomicBoolean(false)
    }

    /**
     * Cancel any in-flight uploads and release resources.
     */
    fun cleanup() {
        // Only work launched from this instance's scope is cancelled. The companion flags are
        // shared with other instances.
        scope.cancel()
    }
    
    /**
     * Get all uploads in the queue
     */
    fun getQueue(): List<MediaUploadEntry> {
        return try {
            // A missing key yields "[]", a stored null yields an empty list, and unparsable JSON
            // is logged and also read as empty.
            val json = mmkv.decodeString(MEDIA_QUEUE_KEY, "[]")
            gson.fromJson(json, Array<MediaUploadEntry>::class.java)?.toList() ?: emptyList()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read queue", e)
            emptyList()
        }
    }

    /**
     * Save the queue. Caller MUST hold [queueMutex] over the whole read→mutate→write sequence so
     * concurrent uploads / updates can't lose each other's changes.
     */
    private fun saveQueue(queue: List<MediaUploadEntry>) {
        // The whole queue is rewritten as one JSON string on every save.
        mmkv.encode(MEDIA_QUEUE_KEY, gson.toJson(queue))
    }

    /**
     * Identity of the employee currently running the app, or null if unknown or unreadable.
     * [isOwnedBy] treats a null current id as "no scoping".
     */
    private fun currentEmployeeId(): String? {
        return try {
            // This reads the default MMKV instance, not the injected mmkv.
            MMKV.defaultMMKV()?.decodeString("employee.current_id")
        } catch (_: Throwable) { null }
    }

    /**
     * Ownership gate: a media upload may belong to exactly one employee.
     *
     * Permissive fallbacks (an entry is NOT excluded):
     *  - entry has no [MediaUploadEntry.employeeId];
     *  - [currentId] is null — employee unknown.
     *
     * Only strict mismatches are excluded.
     */
    private fun isOwnedBy(entry: MediaUploadEntry, currentId: String?): Boolean {
        if (currentId == null) return true
        val owner = entry.employeeId
        // An empty owner id is treated the same as a missing one.
        if (owner.isNullOrEmpty()) return true
        return owner == currentId
    }

    /**
     * Number of queued entries owned by an employee other than [currentEmployeeId].
     * Acquires [queueMutex].
     */
    fun countOtherEmployeeUploads(currentEmployeeId: String): Int = runBlocking {
        // runBlocking blocks the calling thread until queueMutex is free. Mutex is not reentrant,
        // so calling this from code that already holds queueMutex deadlocks. The same applies to
        // purgeOtherEmployeeUploads and the *Blocking helpers.
        queueMutex.withLock {
            ofOtherEmployees(getQueue(), currentEmployeeId).size
        }
    }

    /** Entries owned by a DIFFERENT resolved employee (never belongs to the current one). */
    private fun ofOtherEmployees(
        queue: List<MediaUploadEntry>,
        currentEmployeeId: String?
    ): List<MediaUploadEntry> = queue.filter { entry ->
        val owner = entry.employeeId
        // Unowned entries never count as another employee's. If currentEmployeeId is null, every
        // owned entry counts, which is stricter than isOwnedBy.
        !owner.isNullOrEmpty() && owner != currentEmployeeId
    }

    /**
     * Drop every queued upload belonging to a DIFFERENT resolved employee. The matching local files
     * are deleted as well. Entries with no owner are kept.
     *
     * @return number of purged entries. Acquires [queueMutex] inside `runBlocking`.
     */
    fun purgeOtherEmployeeUploads(currentEmployeeId: String): Int = runBlocking {
        queueMutex.withLock {
            val all = getQueue()
            val others = ofOtherEmployees(all, currentEmployeeId)
            // Returning from runBlocking inside withLock still releases queueMutex.
            if (others.isEmpty()) return@runBlocking 0

            // Local files are deleted before the trimmed queue is written.
            others.forEach { fileUtils.deleteLocalFile(it.uri) }
            val otherIds = others.map { it.uploadId }.toHashSet()
            saveQueue(all.filterNot { it.uploadId in otherIds })
            Log.w(
                TAG,
                "Purged ${others.size} media upload(s) belonging to another employee before syncing as $currentEmployeeId"
            )
            others.size
        }
    }

    /**
     * Queue a new upload.
     *
     * The full count→write sequence runs under [queueMutex] so concurrent captures can't both pass
     * the per-checkpoint cap check or drop each other's new entries. Ownership-stamps the entry with
     * the current employee id (stored as null when unknown).
     *
     * @return the uploadId on success, or null when the visit has hit the media limit, the file is
     *   oversized, or queueing failed.
     */
    suspend fun queueUpload(
        fileUri: String,
        type: String,
        patrolId: String,
        organizationId: String,
        groupId: String,
        checkpointId: String,
        checkpointVisitId: String,
        checkpointName: String
    ): String? {
        queueMutex.withLock {
            // A return from inside withLock leaves queueUpload and releases the lock on every
            // path, including the limit and size rejections.
            return try {
                // Check media count for this checkpoint visit
                val allMedia = getQueue()
                // The cap counts every entry for the visit in any status and for any employee.
                // Entries already removed from the queue no longer count.
                val existingCount = allMedia.count { it.checkpointVisitId == checkpointVisitId }

                // The eleventh capture for the same visit is rejected: 10 entries already present
                // gives existingCount = 10.
                if (existingCount >= PatrolSyncConstants.MediaLimits.MAX_FILES_PER_CHECKPOINT) {
                    Log.w(TAG, "Media limit reached for checkpoint visit: $checkpointVisitId ($existingCount files)")
                    return null
                }

                val uploadId = UUID.randomUUID().toString()
                // Any type other than "photo" is stored as video/mp4.
                val contentType = if (type == "photo") "image/jpeg" else "video/mp4"

                val entry = MediaUploadEntry(
                    uploadId = uploadId,
                    uri = fileUri,
                    type = type,
                    patrolId = patrolId,
                    organizationId = organizationId,
                    groupId = groupId,
                    checkpointId = checkpointId,
                    checkpointVisitId = checkpointVisitId,
                    checkpointName = checkpointName,
                    contentType = contentType,
                    employeeId = MMKV.defaultMMKV()?.decodeString("employee.current_id")
                )

                // Populate fileSize at queue time and reject oversized files up front;
                // skip the check when the size is unreadable.
                fileUtils.getFileSize(fileUri)?.let { size ->
                    entry.fileSize = size
                    val maxSize = PatrolSyncConstants.MediaLimits.getMaxSizeForType(type)
                    if (size > maxSize) {
                        Log.e(TAG, "File too large: $size bytes (max: $maxSize for type: $type)")
                        return null
                    }
                }

                // The entry is appended only after the limit and size checks pass, so a rejected
                // capture leaves the queue unchanged.
                val queue = getQueue().toMutableList()
                queue.add(entry)
                saveQueue(queue)

                uploadId
            } catch (e: Exception) {
                Log.e(TAG, "Failed to queue upload: ${e.message}", e)
                null
            }
        }
    }

    /**
     * Process the upload queue.
     *
     * May be called rapidly from several places. A single-flight pattern makes concurrent
     * invocations coalesce instead of stacking up. Only QUEUED entries are processed; entries of
     * [priorityPatrolId] go first.
     */
    suspend fun processQueue(priorityPatrolId: String? = null) {
        // When offline, no pass is requested, so a later call made while online must trigger the
        // upload.
        if (!isOnlineCheck()) {
            return
        }

        // Request the pass FIRST, then compete for isProcessing: the winner becomes the runner.
        // After the runner releases the slot it re-checks for a request that landed meanwhile.
        passRequested.set(true)
        // A caller that loses the compareAndSet returns at once and leaves passRequested set for
        // the current runner. After the runner releases isProcessing, this loop checks again, so a
        // request that landed during the release still gets a pass.
        while (coroutineContext.isActive && passRequested.get() &&
            isProcessing.compareAndSet(false, true)
        ) {
            try {
                // Clear the request flag at the TOP of each pass so a request set mid-pass
                // triggers a fresh drain.
                while (coroutineContext.isActive && passRequested.getAndSet(false)) {
                    runPass(priorityPatrolId)
                }
            } finally {
                // This runs on exceptions and cancellation too, so isProcessing never stays true
                // and awaitIdle callers are released.
                isProcessing.value = false
            }
        }
    }

    /**
     * One ordered pass over the eligible queue.
     */
    private suspend fun runPass(priorityPatrolId: String?) {
        // Recover entries left in progress (e.g. after a crash) so they retry instead of wedging the queue.
        resetStuckUploads()

        // Snapshot candidates OUTSIDE the mutex; each entry is re-validated by [claim] under the lock.
        val queue = getQueue()

        // Ownership gate: only entries belonging to the CURRENT employee are eligible (see isOwnedBy).
        val currentEmployeeId = currentEmployeeId()

        // This snapshot can be stale, and claim re-checks each entry under the lock.
        val candidates = queue.filter {
            it.status == MediaUploadStatus.QUEUED && isOwnedBy(it, currentEmployeeId)
        }
        // partition keeps queue order inside each group. Priority-patrol entries run first, then
        // all others in their queued order.
        val (priorityCandidates, otherCandidates) = candidates.partition {
            priorityPatrolId != null && it.patrolId == priorityPatrolId
        }

        for (entry in priorityCandidates + otherCandidates) {
            // Cancellation is checked between entries, so no new upload starts after the scope is
            // cancelled.
            coroutineContext.ensureActive()

            // Atomically claim the entry: re-check it is STILL eligible against fresh state
            // under the mutex. If another caller claimed it first, skip it.
            val claimed = claim(entry.uploadId) ?: continue

            try {
                processUpload(claimed)
            } catch (e: CancellationException) {
                // Cancellation is not a failure — release the claim NonCancellable and propagate.
                withContext(NonCancellable) { unclaim(claimed.uploadId) }
                // The exception is rethrown after unclaim so the coroutine actually stops.
                // Swallowing it would let the loop continue onto the next entry.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Upload failed: ${claimed.uploadId}", e)
                handleUploadFailure(claimed, e.message ?: "Unknown error")
            }
        }
    }

    /**
     * Suspends until no queue processing is in progress.
     */
    suspend fun awaitIdle() {
        // This returns immediately when nothing is processing, even if a pass has been requested
        // but not yet started.
        isProcessing.first { !it }
    }

    /**
     * Run the full upload pipeline for a claimed entry.
     */
    private suspend fun processUpload(entry: MediaUploadEntry) {
        val startTime = System.currentTimeMillis()

        // Check if we already have a fileId (for resuming retries)
        if (entry.fileId != null) {
            processUploadFromAttach(entry, entry.fileId!!, startTime)
            return
        }

        // No fileId - need full upload process
        if (!fileUtils.fileExists(entry.uri)) {
            // This message contains "File does not exist", which isPermanentHttpError treats as
            // permanent. The entry is then removed and its local file deleted instead of retried.
            // The same applies to "Cannot read file" below, so keep these texts in step with that
            // check.
            throw Exception("File does not exist: ${entry.uri}")
        }

        emitProgress(entry, 0, "uploading")

        // Stage 1: Get presigned URL (0-10%)
        val (uploadUrl, uploadKey) = httpClient.getPresignedUrl(entry.inferContentType(), entry.organizationId, entry.groupId).getOrThrow()
        emitProgress(entry, 10, "uploading")

        val file = fileUtils.getFileFromUri(entry.uri) ?: throw Exception("Cannot read file")

        // Stage 2: S3 upload (10-70%) with progress callback
        httpClient.uploadToS3(uploadUrl, file, entry.inferContentType()) { progress ->
            val mappedProgress = 10 + (progress * 0.6).toInt()
            // Only emit when the mapped progress actually changes
            if (mappedProgress != entry.progress) {
                // S3 progress p maps to 10 + (p * 0.6): p = 50 gives 40 and p = 100 gives 70.
                // Storing the last mapped value suppresses callbacks that would repeat the same
                // percentage. This value is not persisted until the next updateEntry.
                entry.progress = mappedProgress
                emitProgress(entry, mappedProgress, "uploading")
            }
        }.getOrThrow()

        emitProgress(entry, 70, "processing")

        // Stage 3: Notify backend (70-80%)
        entry.status = MediaUploadStatus.PROCESSING
        // PROCESSING is persisted with a fresh updatedAt before the notify call. If the process
        // dies here, resetStuckUploads requeues the entry once 90 s have passed. Because fileId is
        // still null, that retry repeats the full upload.
        updateEntry(entry)

        val fileId = httpClient.notifyUploadFinished(
            entry.inferContentType(),
            uploadKey,
            entry.organizationId,
            entry.groupId
        ).getOrThrow()
        // fileId is persisted right after the backend returns it. A later retry then resumes
        // through processUploadFromAttach and skips the presign and S3 stages.
        entry.fileId = fileId
        updateEntry(entry)
        emitProgress(entry, 80, "processing")

        // Stage 4: Attach to patrol (80-90%)
        entry.status = MediaUploadStatus.ATTACHING
        updateEntry(entry)

        httpClient.attachFileToPatrol(entry.patrolId, fileId, entry.checkpointVisitId).getOrThrow()
        emitProgress(entry, 90, "attaching")

        // Stage 5: Poll for server-side processing (90-100%)
        val fileUrl = httpClient.pollFileStatus(fileId).getOrThrow()

        // Entries of the active patrol are kept as COMPLETED; otherwise (report mode) the finished
        // entry is dropped from the queue.
        val activePatrolId = mmkv.decodeString("active_patrol_id")
        // decodeString returns null when no active patrol is stored. A null never equals the
        // non-null patrolId, so in that case every finished entry is removed.
        if (entry.patrolId == activePatrolId) {
            entry.status = MediaUploadStatus.COMPLETED
            entry.fileUrl = fileUrl
            entry.progress = 100
            updateEntry(entry)
            Log.d(TAG, "processUpload COMPLETE: uploadId=${entry.uploadId}")
        } else {
            // The local file is not deleted on this path.
            removeEntryInternal(entry.uploadId)
            Log.d(TAG, "processUpload COMPLETE (report mode, removed): uploadId=${entry.uploadId}")
        }

        val totalTime = System.currentTimeMillis() - startTime
        Log.d(TAG, "processUpload totalTime=${totalTime}ms")

        // The completion event fires after the queue has been updated or the entry removed.
        eventEmitter("onMediaUploadComplete", mapOf(
            "uploadId" to entry.uploadId,
            "fileId" to fileId,
            "url" to fileUrl,
            "patrolId" to entry.patrolId
        ))
    }

    /**
     * Resume a pipeline whose file was already uploaded: attach to the patrol and wait for processing.
     */
    private suspend fun processUploadFromAttach(entry: MediaUploadEntry, fileId: String, startTime: Long) {
        emitProgress(entry, 80, "processing")

        httpClient.attachFileToPatrol(entry.patrolId, fileId, entry.checkpointVisitId).getOrThrow()
        emitProgress(entry, 90, "attaching")

        val fileUrl = httpClient.pollFileStatus(fileId).getOrThrow()

        // As in processUpload, only the active patrol's entries are kept as COMPLETED.
        if (entry.patrolId == mmkv.decodeString("active_patrol_id")) {
            entry.status = MediaUploadStatus.COMPLETED
            entry.fileUrl = fileUrl
            entry.progress = 100
            updateEntry(entry)
        } else {
            removeEntryInternal(entry.uploadId)
        }

        val totalTime = System.currentTimeMillis() - startTime
        Log.d(TAG, "processUploadFromAttach COMPLETE: uploadId=${entry.uploadId}, totalTime=${totalTime}ms")

        eventEmitter("onMediaUploadComplete", mapOf(
            "uploadId" to entry.uploadId,
            "fileId" to fileId,
            "url" to fileUrl,
            "patrolId" to entry.patrolId
        ))
    }

    private fun emitProgress(entry: MediaUploadEntry, progress: Int, stage: String) {
        eventEmitter("onMediaUploadProgress", mapOf(
            "uploadId" to entry.uploadId,
            "progress" to progress,
            "stage" to stage
        ))
    }

    /**
     * Handle upload failure with proper classification
     */
    private suspend fun handleUploadFailure(entry: MediaUploadEntry, error: String) {
        val isNetwork = isNetworkError(error)
        // A network error is never permanent, even when digits in its text (a port, a timeout)
        // look like a 4xx code.
        val isPermanent = !isNetwork && isPermanentHttpError(error)

        Log.e(TAG, "handleUploadFailure: uploadId=${entry.uploadId}, error=$error, isNetwork=$isNetwork, isPermanent=$isPermanent")
        fileUtils.logFileDiagnostics(entry.uri, "handleUploadFailure")

        entry.error = error
        entry.updatedAt = System.currentTimeMillis()

        if (isPermanent) {
            // 4xx — bad file or unknown resource. Retrying won't help.
            fileUtils.deleteLocalFile(entry.uri)
            removeEntryInternal(entry.uploadId)
            Log.d(TAG, "Removed permanent upload ${entry.uploadId} from queue")

            eventEmitter("onMediaUploadFailed", mapOf(
                "uploadId" to entry.uploadId,
                "error" to error,
                "retryCount" to entry.retryCount,
                "permanent" to true,
                "patrolId" to entry.patrolId
            ))
            return
        }

        if (isNetwork) {
            // No connectivity → don't count toward retries.
            Log.w(TAG, "Network error - will retry when online")
            // retryCount is left unchanged here, so an entry that keeps failing with network
            // errors is requeued without limit.
            entry.status = MediaUploadStatus.QUEUED
            updateEntry(entry)

            eventEmitter("onMediaUploadFailed", mapOf(
                "uploadId" to entry.uploadId,
                "error" to error,
                "retryCount" to entry.retryCount,
                "permanent" to false,
                "isNetworkError" to true,
                "patrolId" to entry.patrolId
            ))
            return
        }

        // Backend/transient failure — count toward retry budget so the queue stays bounded.
        entry.retryCount++
        Log.e(TAG, "Backend error - retry ${entry.retryCount}/$MAX_RETRIES")

        // retryCount is checked after it is incremented, so with MAX_RETRIES = 5 the failure that
        // raises the count from 4 to 5 deletes the file and drops the entry.
        if (entry.retryCount >= MAX_RETRIES) {
            fileUtils.deleteLocalFile(entry.uri)
            removeEntryInternal(entry.uploadId)
            Log.d(TAG, "Removed max-retries upload ${entry.uploadId} from queue")

            eventEmitter("onMediaUploadFailed", mapOf(
                "uploadId" to entry.uploadId,
                "error" to error,
                "retryCount" to entry.retryCount,
                "permanent" to true,
                "patrolId" to entry.patrolId
            ))
            return
        }

        entry.status = MediaUploadStatus.QUEUED
        updateEntry(entry)

        eventEmitter("onMediaUploadFailed", mapOf(
            "uploadId" to entry.uploadId,
            "error" to error,
            "retryCount" to entry.retryCount,
            "permanent" to false,
            "patrolId" to entry.patrolId
        ))
    }

    private fun isNetworkError(error: String): Boolean =
        PatrolSyncConstants.isNetworkError(error)

    /**
     * Errors that retrying can't fix: 400/404/422 responses and unreadable local files.
     */
    private fun isPermanentHttpError(error: String): Boolean {
        // These are plain substring matches on the error text. For example, "HTTP 404" matches "
        // 404" and "code: 422" matches ": 422".
        val permanentCodes = listOf(": 400", ": 404", ": 422", " 400", " 404", " 422")
        if (permanentCodes.any { error.contains(it) }) return true
        return error.contains("File does not exist") ||
            error.contains("File not found") ||
            error.contains("Cannot read file")
    }

    /**
     * Retry a single upload
     */
    suspend fun retryUpload(uploadId: String): Boolean {
        val marked = queueMutex.withLock {
            val queue = getQueue().toMutableList()
            val idx = queue.indexOfFirst { it.uploadId == uploadId }
            // Only FAILED entries can be re-marked, and any other status returns false without
            // touching the queue.
            if (idx != -1 && queue[idx].status == MediaUploadStatus.FAILED) {
                val entry = queue[idx]
                entry.status = MediaUploadStatus.QUEUED
                entry.error = null
                entry.updatedAt = System.currentTimeMillis()
                queue[idx] = entry
                saveQueue(queue)

                Log.d(TAG, "Marked for retry: $uploadId")
                true
            } else {
                false
            }
        }
        if (marked) {
            // Drain right away; coalesced by processQueue's single-flight gate.
            val activePatrolId = mmkv.decodeString("active_patrol_id")
            // Fire-and-forget: this returns before any upload happens. A concurrent runner absorbs
            // the request through passRequested.
            scope.launch {
                processQueue(activePatrolId)
            }
        }
        return marked
    }

    /**
     * Get upload status
     */
    fun getUploadStatus(uploadId: String): MediaUploadEntry? {
        return getQueue().find { it.uploadId == uploadId }
    }

    /**
     * Atomically claim an upload entry for processing. Returns the entry to process, or null
     * if it is gone, no longer QUEUED, or not owned by the current employee.
     * Transitions QUEUED -> UPLOADING (or ATTACHING when a fileId is already set).
     */
    private suspend fun claim(uploadId: String): MediaUploadEntry? =
        queueMutex.withLock {
            val queue = getQueue().toMutableList()
            val idx = queue.indexOfFirst { it.uploadId == uploadId }
            val entry = queue.getOrNull(idx)
            // Re-check eligibility and ownership under the lock.
            if (entry == null ||
                entry.status != MediaUploadStatus.QUEUED ||
                !isOwnedBy(entry, currentEmployeeId())
            ) return@withLock null

            // A fileId from a prior partial run means the file is already uploaded; resume at attach.
            if (entry.fileId != null) {
                entry.status = MediaUploadStatus.ATTACHING
            } else {
                entry.status = MediaUploadStatus.UPLOADING
                // progress is reset to 0 so the change check in the S3 callback emits from the
                // start of the band, not from a stale value.
                entry.progress = 0
            }
            entry.updatedAt = System.currentTimeMillis()
            queue[idx] = entry
            // Persisting the new status with updatedAt starts the 90 s clock that
            // resetStuckUploads reads.
            saveQueue(queue)
            entry
        }

    /**
     * Cancellation path of [claim]: puts an in-progress entry back to QUEUED.
     */
    private suspend fun unclaim(uploadId: String) =
        queueMutex.withLock {
            val queue = getQueue().toMutableList()
            val idx = queue.indexOfFirst { it.uploadId == uploadId }
            val entry = queue.getOrNull(idx)
            // Nothing is written if the entry was removed or already left its in-progress state.
            if (entry != null && entry.isInProgress) {
                entry.status = MediaUploadStatus.QUEUED
                entry.updatedAt = System.currentTimeMillis()
                queue[idx] = entry
                saveQueue(queue)
            }
        }

    /**
     * Cancel an upload
     */
    suspend fun cancelUpload(uploadId: String): Boolean {
        // Atomic check-and-remove under the same mutex claim() uses.
        return queueMutex.withLock {
            val queue = getQueue().toMutableList()
            val entry = queue.firstOrNull { it.uploadId == uploadId } ?: return@withLock false

            // Cancel only if not actively uploading
            if (entry.isInProgress) return@withLock false

            // Only idle entries are removed here, and the local file is not deleted.
            queue.removeAll { it.uploadId == uploadId }
            saveQueue(queue)
            Log.d(TAG, "Cancelled upload: $uploadId")
            return@withLock true
        }
    }

    /**
     * Clear all completed uploads
     */
    suspend fun clearCompleted(): Int {
        return queueMutex.withLock {
            val queue = getQueue()
            val before = queue.size
            val remaining = queue.filter { it.status != MediaUploadStatus.COMPLETED }
            saveQueue(remaining)
            val count = before - remaining.size
            Log.d(TAG, "Cleared $count completed uploads")
            return@withLock count
        }
    }

    /**
     * Clear all uploads for a specific patrol
     */
    suspend fun clearPatrolUploads(patrolId: String): Int {
        return queueMutex.withLock {
            val queue = getQueue()
            val before = queue.size
            // Entries in every status are removed, including one being uploaded. Later updateEntry
            // calls for that entry then find nothing and write nothing.
            val remaining = queue.filter { it.patrolId != patrolId }
            saveQueue(remaining)
            val count = before - remaining.size
            Log.d(TAG, "Cleared $count uploads for patrol $patrolId")
            return@withLock count
        }
    }

    /**
     * Clear temp files of the queued media when a session ends.
     */
    fun endSession() {
        fileUtils.clearTempFiles(getQueue().map { it.uri }.toSet())
        Log.d(TAG, "Media temp files cleared for the ended session")
    }

    /**
     * Reset stuck uploads (e.g., from app crash).
     * Only resets in-progress entries whose updatedAt is older than STUCK_UPLOAD_THRESHOLD_MS,
     * so an upload that is still legitimately in flight is not reset to QUEUED.
     */
    private suspend fun resetStuckUploads() {
        // Hold the queue lock while mutating so concurrent writers can't be clobbered.
        queueMutex.withLock {
            val queue = getQueue().toMutableList()
            var count = 0
            var skippedRecent = 0
            val now = System.currentTimeMillis()

            for ((i, entry) in queue.withIndex()) {
                if (entry.isInProgress) {
                    val age = now - entry.updatedAt
                    // For example, an entry claimed 60 s ago is skipped, while one claimed 120 s
                    // ago is reset to QUEUED.
                    if (age < STUCK_UPLOAD_THRESHOLD_MS) {
                        Log.d(TAG, "Skipping recent upload: ${entry.uploadId} (status=${entry.status}, age=${age/1000.0}s)")
                        skippedRecent++
                        continue
                    }
                    Log.w(TAG, "Resetting stuck upload: ${entry.uploadId} (was ${entry.status}, age=${age/1000.0}s)")
                    entry.status = MediaUploadStatus.QUEUED
                    entry.updatedAt = now
                    queue[i] = entry
                    count++
                }
            }

            // The queue is saved only when at least one entry was reset.
            if (count > 0) {
                saveQueue(queue)
                Log.d(TAG, "Reset $count stuck uploads (skipped $skippedRecent active)")
            }
        }
    }

    /**
     * Remove an entry from the queue by ID (internal use)
     */
    private suspend fun removeEntryInternal(uploadId: String) {
        queueMutex.withLock {
            val queue = getQueue().toMutableList()
            queue.removeAll { it.uploadId == uploadId }
            saveQueue(queue)
        }
    }

    /**
     * Update an entry in the queue
     */
    private suspend fun updateEntry(entry: MediaUploadEntry) {
        queueMutex.withLock {
            val queue = getQueue().toMutableList()
            val idx = queue.indexOfFirst { it.uploadId == entry.uploadId }
            // An update for an entry no longer in the queue is dropped silently.
            if (idx != -1) {
                // This stamps the caller's object, so the stuck-upload clock restarts on every
                // stage change.
                entry.updatedAt = System.currentTimeMillis()
                queue[idx] = entry
                saveQueue(queue)
            }
        }
    }

    // =====================
    // Sync helper methods
    // =====================

    /**
     * Queue a new upload (synchronous)
     */
    fun queueUploadBlocking(
        uri: String,
        type: String,
        patrolId: String,
        organizationId: String,
        groupId: String,
        checkpointId: String,
        checkpointVisitId: String,
        checkpointName: String
    ): String? = runBlocking {
        // This blocks the calling thread until the queue lock is acquired and the write finishes.
        queueUpload(uri, type, patrolId, organizationId, groupId, checkpointId, checkpointVisitId, checkpointName)
    }

    /**
     * Cancel an upload (synchronous)
     */
    fun cancelUploadBlocking(uploadId: String): Boolean = runBlocking { cancelUpload(uploadId) }

    /**
     * Clear all completed uploads (synchronous)
     */
    fun clearCompletedBlocking(): Int = runBlocking { clearCompleted() }

    /**
     * Clear all uploads for a specific patrol (synchronous)
     */
    fun clearPatrolUploadsBlocking(patrolId: String): Int = runBlocking { clearPatrolUploads(patrolId) }

    /**
     * Retry a single upload (synchronous)
     */
    fun retryUploadBlocking(uploadId: String): Boolean = runBlocking { retryUpload(uploadId) }

}
