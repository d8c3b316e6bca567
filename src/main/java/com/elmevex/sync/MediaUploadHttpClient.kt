/*
 * Runs the backend steps of one media upload against the base URL from tokenManager. Presign
 * yields an upload URL and a key. The file is PUT to that URL, and notify trades the key for a
 * file id. That id is then attached to a patrol visit and polled until the backend gives a URL.
 * Every call answers a Result instead of throwing for HTTP errors. The JSON POSTs share postJson,
 * and all requests use one OkHttp client with upload-sized timeouts.
 */
package com.elmevex.sync

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.elmevex.shared.HttpRequestExecutor
import com.elmevex.shared.PatrolHttpClient
import com.elmevex.shared.TokenManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * The backend calls of one media upload: presign, the upload itself, notify, attach and the
 * processing poll. Failures read as MediaUploadManager classifies them: "API error: <code> - ..."
 * for an HTTP status, the IOException's own text for a network failure.
 */
class MediaUploadHttpClient(
    private val tokenManager: TokenManager,
    private val gson: Gson
) {
    companion object {
        private const val MAX_POLL_ATTEMPTS = 10
        /**
         * Polling waits 1 s before each attempt after the first, so 10 requests involve at most 9
         * s of waiting.
         */
        private const val POLL_INTERVAL_MS = 1_000L
        /**
         * 65 536 bytes are read, written and reported per step.
         */
        private const val UPLOAD_CHUNK_BYTES = 64 * 1024
    }

    // Files can be large: the upload gets longer write and read timeouts than the API calls.
    private val httpClient = PatrolHttpClient.sharedClient.newBuilder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * API calls go through this executor, built on the same client and tokenManager; uploadToS3
     * calls the client directly instead.
     */
    private val executor = HttpRequestExecutor(httpClient, tokenManager)

    /** The presigned upload URL and the key the backend knows the upload by. */
    suspend fun getPresignedUrl(contentType: String, organizationId: String, groupId: String): Result<Pair<String, String>> =
        postJson("/v1/mobile/files/presign", mapOf(
            "contentType" to contentType,
            "organizationId" to organizationId,
            "groupId" to groupId
        )) { json -> Pair(json.get("uploadUrl").asString, json.get("key").asString) }

    /** PUTs the file to the presigned URL, which carries its own authorization. */
    suspend fun uploadToS3(url: String, file: File, contentType: String, onProgress: (Int) -> Unit): Result<Unit> =
        withContext(Dispatchers.IO) {
            // Runs on the IO dispatcher because execute blocks until the whole body is sent and
            // the response arrives.
            try {
                val request = Request.Builder()
                    .url(url)
                    .put(ProgressBody(file, contentType.toMediaType(), onProgress))
                    .build()
                // A non-2xx status becomes the apiError failure; use closes the response either
                // way.
                httpClient.newCall(request).execute().use { response ->
                    if (response.isSuccessful) Result.success(Unit)
                    else Result.failure(HttpRequestExecutor.apiError(response))
                }
            } catch (e: IOException) {
                // Only IOException becomes a failure Result; any other exception leaves the
                // coroutine.
                Result.failure(e)
            }
        }

    /** Tells the backend the upload is there; answers the file id it gives the file. */
    suspend fun notifyUploadFinished(contentType: String, key: String, organizationId: String, groupId: String): Result<String> =
        postJson("/v1/mobile/files", mapOf(
            "contentType" to contentType,
            "key" to key,
            "organizationId" to organizationId,
            "groupId" to groupId
        )) { json -> json.get("id").asString }

    /**
     * The reader ignores the reply, so any successful answer, even an empty one, succeeds.
     */
    suspend fun attachFileToPatrol(patrolId: String, fileId: String, checkpointVisitId: String): Result<Unit> =
        postJson("/v1/mobile/patrols/$patrolId/files", mapOf(
            "fileId" to fileId,
            "checkpointVisitId" to checkpointVisitId
        )) { }

    /** The file's URL once the backend has processed it, asked a bounded number of times. */
    suspend fun pollFileStatus(fileId: String): Result<String> {
        // A failed request returns its failure at once through the inline repeat. Only a reply
        // that is not PROCESSED, or lacks a URL, leads to another try.
        repeat(MAX_POLL_ATTEMPTS) { attempt ->
            if (attempt > 0) delay(POLL_INTERVAL_MS)
            val request = Request.Builder()
                .url("${tokenManager.getBaseUrl()}/v1/mobile/files/$fileId")
                .get()
                .addHeader("Accept", "application/json")
            val status = executor.execute(request) { response ->
                Result.success(gson.fromJson(response.body?.string(), JsonObject::class.java))
            }
            val json = status.getOrElse { return Result.failure(it) }
            // A url that is JSON null counts as missing, so PROCESSED without a URL keeps polling.
            val url = json.get("url")?.takeUnless { it.isJsonNull }?.asString
            if (json.get("status")?.asString == "PROCESSED" && url != null) return Result.success(url)
        }
        return Result.failure(Exception("File $fileId not processed after $MAX_POLL_ATTEMPTS checks"))
    }

    /**
     * POSTs body as JSON to the base URL plus path and hands the parsed reply to read.
     */
    private suspend fun <T> postJson(path: String, body: Map<String, Any?>, read: (JsonObject) -> T): Result<T> {
        val request = Request.Builder()
            .url("${tokenManager.getBaseUrl()}$path")
            .post(gson.toJson(body).toRequestBody("application/json".toMediaType()))
            .addHeader("Accept", "application/json")
        // An empty body parses to null and is read as an empty object. A missing key then makes
        // read throw, which runCatching turns into a failure Result.
        return executor.execute(request) { response ->
            runCatching { read(gson.fromJson(response.body?.string(), JsonObject::class.java) ?: JsonObject()) }
        }
    }

    /** The file's bytes, reporting 0..100 as they are written. */
    private class ProgressBody(
        private val file: File,
        private val contentType: MediaType,
        private val onProgress: (Int) -> Unit
    ) : RequestBody() {
        override fun contentType() = contentType

        /**
         * A known length lets OkHttp send a fixed Content-Length rather than chunked framing.
         */
        override fun contentLength() = file.length()

        override fun writeTo(sink: BufferedSink) {
            // At least 1, so an empty file never divides by zero. Example: a 100 KiB file reports
            // 0, then 65536·100/102400 = 64, then 100.
            val total = file.length().coerceAtLeast(1L)
            var written = 0L
            // Reported before the first byte; if the body is written again, progress starts over
            // from 0.
            onProgress(0)
            file.inputStream().use { input ->
                val buffer = ByteArray(UPLOAD_CHUNK_BYTES)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    sink.write(buffer, 0, read)
                    written += read
                    onProgress((written * 100 / total).toInt())
                }
            }
            // An empty file leaves the loop at once, so 100 is reported here to close the range.
            if (written == 0L) onProgress(100)
        }
    }
}
