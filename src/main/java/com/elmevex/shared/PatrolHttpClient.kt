/*
 * Sends the mobile patrol API's requests over OkHttp and turns each one into a Kotlin Result or a
 * Boolean. The endpoint methods build a URL from the token manager's base URL and a body map, then
 * pass both to post. post resolves a bearer token, runs one attempt through send on the IO
 * dispatcher, and uses the Sent outcome to succeed, refresh the token, back off and recurse, or
 * fail. get and healthCheck make a single attempt with no retry. All calls go through one client
 * derived from a process-wide engine whose interceptor records the server time from responses.
 */
package com.elmevex.shared

import android.util.Log
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext

/**
 * HTTP client for mobile patrol API calls with retry and idempotency support
 */
class PatrolHttpClient(
    private val tokenManager: TokenManager,
    internal val gson: Gson,
    config: HttpClientConfig = HttpClientConfig.FOREGROUND,
    baseClient: OkHttpClient = sharedClient,
    internal val networkErrorListener: NetworkErrorListener? = null
) {
    // Derived from baseClient with the timeouts of the given HttpClientConfig.
    // newBuilder() keeps the base client's connection pool, dispatcher and interceptors.
    internal val client = baseClient.newBuilder()
        .connectTimeout(config.connectTimeoutMs, TimeUnit.MILLISECONDS)
        .readTimeout(config.readTimeoutMs, TimeUnit.MILLISECONDS)
        .writeTimeout(config.writeTimeoutMs, TimeUnit.MILLISECONDS)
        .callTimeout(config.callTimeoutMs, TimeUnit.MILLISECONDS)
        .build()

    companion object {
        private const val TAG = "ElmeVex"

        /**
         * Process-wide OkHttp engine, used as the default base client so that
         * instances reuse one connection pool and one dispatcher thread pool.
         */
        val sharedClient: OkHttpClient = OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .addInterceptor(serverTimeInterceptor())
            .build()

        /**
         * Records the server time from every API response's `x-server-time`
         * header via [TimeUtils.recordServerTime].
         */
        private fun serverTimeInterceptor() = Interceptor { chain ->
            val response = chain.proceed(chain.request())
            // A missing or non-numeric header is skipped without error, and the response passes
            // through unchanged either way.
            response.header("x-server-time")?.toLongOrNull()?.let(TimeUtils::recordServerTime)
            response
        }
    }

    /**
     * POST request with retry logic and idempotency key
     */
    suspend fun post(
        url: String,
        body: Map<String, Any?>,
        idempotencyKey: String? = null,
        authToken: String? = null,
        retries: Int = 0
    ): Result<Unit> {
        // An explicit authToken takes priority over the stored one. The return inside run exits
        // post itself, so a missing stored token fails before any network use. Retries pass on the
        // token they used, so the stored token is read only on the outermost call.
        val token = authToken ?: run {
            val storedToken = tokenManager.getAuthToken()
            if (storedToken == null) {
                return Result.failure(Exception("No auth token"))
            }
            storedToken
        }

        // Check if max retries exceeded
        if (retries >= PatrolSyncConstants.Retry.MAX_RETRIES) {
            // Every retry path recurses with retries + 1, so this one check bounds 401 refreshes
            // and 5xx backoffs together. The network-failure path has its own, lower stop further
            // down.
            return Result.failure(Exception("Max retries exceeded"))
        }

        // Check for cancellation before starting; once started, the request runs to completion
        coroutineContext.ensureActive()

        // The attempt runs in NonCancellable, so a cancellation arriving mid-request cannot throw
        // away a response the server may already have acted on. Cancellation is still honoured by
        // ensureActive above and by delay before any retry.
        return when (val outcome = withContext(NonCancellable) { send(url, body, idempotencyKey, token) }) {
            is Sent.Answered -> when {
                // Success
                outcome.code in 200..299 -> Result.success(Unit)

                // Handle 401 - refresh token and retry
                outcome.code == 401 -> {
                    // The refreshed token is passed explicitly into the retry and the counter
                    // grows. Repeated 401s therefore end at the max-retries check instead of
                    // looping.
                    val newToken = tokenManager.refreshAuthToken()
                    if (newToken != null) {
                        post(url, body, idempotencyKey, newToken, retries + 1)
                    } else {
                        Result.failure(Exception("Authentication failed"))
                    }
                }

                // Handle 5xx - exponential backoff and retry
                outcome.code >= 500 -> {
                    Log.w(TAG, "Server error ${outcome.code}, attempt ${retries + 1}/3")
                    // Example: with retries = 2 the wait is (1 shl 2) × BASE_DELAY_MS, four times
                    // the base delay, and the call then recurses with retries = 3.
                    delay((1 shl retries) * PatrolSyncConstants.Retry.BASE_DELAY_MS) // Exponential backoff: 1s, 2s, 4s
                    post(url, body, idempotencyKey, token, retries + 1)
                }

                // Other errors - fail immediately
                else -> Result.failure(Exception("API error: ${outcome.code} - ${outcome.errorBody}"))
            }

            // Never got a response (timeout, connection refused, DNS) - the request may or
            // may not have reached the server. Make up to 3 attempts before giving up.
            is Sent.Failed -> {
                Log.e(TAG, "Request failed, attempt ${retries + 1}/3", outcome.cause)
                // retries < 2 allows attempts at retries 0, 1 and 2. The first two failures wait
                // 1× and then 2× the base delay; the third notifies the listener and returns the
                // IOException. The listener is told only when giving up, and earlier 401 or 5xx
                // retries use up the same counter, so fewer network attempts may remain.
                if (retries < 2) {
                    delay((1 shl retries) * PatrolSyncConstants.Retry.BASE_DELAY_MS)
                    post(url, body, idempotencyKey, token, retries + 1)
                } else {
                    networkErrorListener?.onNetworkError()
                    Result.failure(outcome.cause)
                }
            }
        }
    }

    /**
     * Result of a single HTTP attempt, before any retry decision is made - this is the
     * one boundary where "got a response" and "never reached the server" actually
     * diverge, and only the first is eligible for the token-refresh path below.
     */
    private sealed interface Sent {
        /**
         * errorBody is null for a 2xx code; otherwise it holds the response text, or "Unknown
         * error" when there is no body.
         */
        data class Answered(val code: Int, val errorBody: String?) : Sent
        data class Failed(val cause: IOException) : Sent
    }

    /**
     * Builds and executes one POST on the IO dispatcher. Only IOException becomes Failed; any
     * other exception from Gson, URL parsing or OkHttp propagates out of post. The idempotency key
     * is set with header(), which replaces any earlier value instead of appending.
     */
    private suspend fun send(
        url: String,
        body: Map<String, Any?>,
        idempotencyKey: String?,
        authToken: String
    ): Sent = withContext(Dispatchers.IO) {
        try {
            val requestBuilder = Request.Builder()
                .url(url)
                .post(gson.toJson(body).toRequestBody("application/json".toMediaType()))
                .addHeader("Authorization", "Bearer $authToken")
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")

            // Add idempotency key if provided
            idempotencyKey?.let { requestBuilder.header("Idempotency-Key", it) }

            // use closes the response on every path, so the error body must be read inside the
            // block. A 2xx body is never read.
            client.newCall(requestBuilder.build()).execute().use { response ->
                val errorBody = if (response.code in 200..299) {
                    null
                } else {
                    response.body?.string() ?: "Unknown error"
                }
                Sent.Answered(response.code, errorBody)
            }
        } catch (e: IOException) {
            Sent.Failed(e)
        }
    }

    /**
     * Post GPS track points
     */
    suspend fun postGpsTrack(
        patrolId: String,
        points: List<*>,
        idempotencyKey: String?
    ): Result<Unit> {
        // points is typed List<*>, so Gson serializes each element by its runtime type. An empty
        // list is sent as it is.
        val url = "${tokenManager.getBaseUrl()}/v1/mobile/gpsTracking/track"

        val body = mapOf(
            "patrolId" to patrolId,
            "points" to points
        )

        return post(url, body, idempotencyKey)
    }

    /**
     * Record a checkpoint visit by checkpointVisitId.
     */
    suspend fun visitCheckpoint(
        patrolId: String,
        checkpointVisitId: String,
        startedAt: String? = null,
        endedAt: String? = null,
        idempotencyKey: String?
    ): Result<Unit> {
        val url = "${tokenManager.getBaseUrl()}/v1/mobile/patrols/$patrolId/visit"

        val body = mutableMapOf<String, Any?>(
            "checkpointVisitId" to checkpointVisitId
        )
        // Timestamps are added only when present, so absent ones become missing keys rather than
        // nulls, whatever the Gson null setting.
        if (startedAt != null) body["startedAt"] = startedAt
        if (endedAt != null) body["endedAt"] = endedAt

        return post(url, body, idempotencyKey)
    }

    /**
     * Post sensor reading
     */
    suspend fun addSensor(
        patrolId: String,
        checkpointVisitId: String,
        sensorId: String,
        value: Double,
        note: String? = null,
        actionAt: String? = null,
        idempotencyKey: String?
    ): Result<Unit> {
        Log.d(TAG, "add_sensor: patrolId=$patrolId, checkpointVisitId=$checkpointVisitId, sensorId=$sensorId, value=$value, actionAt=$actionAt")
        val url = "${tokenManager.getBaseUrl()}/v1/mobile/patrols/$patrolId/sensors"

        // The map's value type is inferred from three non-null entries, so only non-null values
        // can be added; the let blocks below guarantee that.
        val body = mutableMapOf(
            "checkpointVisitId" to checkpointVisitId,
            "sensorId" to sensorId,
            "value" to value
        )

        note?.let { body["note"] = it }
        actionAt?.let { body["actionAt"] = it }

        return post(url, body, idempotencyKey)
    }

    /**
     * Submit comment
     */
    suspend fun addComment(
        patrolId: String,
        text: String,
        actionAt: String? = null,
        idempotencyKey: String?
    ): Result<Unit> {
        val url = "${tokenManager.getBaseUrl()}/v1/mobile/patrols/$patrolId/comments"

        val body = mutableMapOf<String, Any?>(
            "text" to text
        )
        actionAt?.let { body["actionAt"] = it }

        return post(url, body, idempotencyKey)
    }

    /**
     * Report issue
     */
    suspend fun addIssue(
        patrolId: String,
        checkpointVisitId: String?,
        description: String,
        note: String,
        actionAt: String? = null,
        idempotencyKey: String?
    ): Result<Unit> {
        Log.d(TAG, "add_issue: checkpointVisitId=$checkpointVisitId, description=$description, note=$note, actionAt=$actionAt")
        val url = "${tokenManager.getBaseUrl()}/v1/mobile/patrols/$patrolId/issues"

        // checkpointVisitId is stored even when it is null. Whether the server sees a JSON null or
        // no key depends on whether the injected Gson serializes nulls.
        val body = mutableMapOf<String, Any?>(
            "checkpointVisitId" to checkpointVisitId,
            "description" to description,
            "note" to note
        )
        actionAt?.let { body["actionAt"] = it }

        return post(url, body, idempotencyKey)
    }

    /**
     * Report work to be done
     */
    suspend fun addWork(
        patrolId: String,
        checkpointVisitId: String?,
        description: String,
        note: String,
        actionAt: String? = null,
        idempotencyKey: String?
    ): Result<Unit> {
        Log.d(TAG, "add_work: checkpointVisitId=$checkpointVisitId, description=$description, note=$note, actionAt=$actionAt")
        val url = "${tokenManager.getBaseUrl()}/v1/mobile/patrols/$patrolId/works"

        // As in addIssue, a null checkpointVisitId is written or omitted according to the injected
        // Gson's null setting.
        val body = mutableMapOf<String, Any?>(
            "checkpointVisitId" to checkpointVisitId,
            "description" to description,
            "note" to note
        )
        actionAt?.let { body["actionAt"] = it }

        return post(url, body, idempotencyKey)
    }

    /**
     * Create a real-time alert
     */
    suspend fun createAlert(
        type: String,
        longitude: Double?,
        latitude: Double?,
        patrolId: String?,
        triggeredAt: String? = null,
        idempotencyKey: String?
    ): Result<Unit> {
        val url = "${tokenManager.getBaseUrl()}/v1/mobile/alerts"

        val body = mutableMapOf<String, Any?>(
            "type" to type
        )

        triggeredAt?.let { body["triggeredAt"] = it }

        // Add GPS location if available
        if (longitude != null && latitude != null) {
            // Location is added only when both coordinates are present. A single coordinate is
            // dropped.
            body["location"] = mapOf(
                "type" to "Point",
                "coordinates" to listOf(longitude, latitude)
            )
        }

        patrolId?.let { body["patrolId"] = it }

        return post(url, body, idempotencyKey)
    }

    /**
     * Generic GET request
     */
    suspend fun get(url: String, authToken: String? = null): Result<String> {
        // Unlike post, get makes a single attempt. A 401 is returned as a failure without a token
        // refresh, and the first IOException notifies the listener straight away.
        val token = authToken ?: tokenManager.getAuthToken()
        if (token == null) {
            return Result.failure(Exception("No auth token"))
        }
    
        return withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("Authorization", "Bearer $token")
                    .addHeader("Accept", "application/json")
                    .build()
            
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        // A successful response with no body yields an empty string, the same
                        // result as an empty body.
                        Result.success(response.body?.string() ?: "")
                    } else {
                        Result.failure(Exception("GET failed with status ${response.code}"))
                    }
                }
            } catch (e: IOException) {
                networkErrorListener?.onNetworkError()
                Result.failure(e)
            }
        }
    }

    /**
     * Get patrol data
     */
    suspend fun getPatrolData(patrolId: String): Result<String> {
        val url = "${tokenManager.getBaseUrl()}/v1/mobile/patrols/$patrolId"
        return get(url)
    }

    /**
     * Perform a health check against the backend
     * @return true if backend is reachable and healthy, false otherwise
     */
    suspend fun healthCheck(): Boolean {
        // No Authorization header is sent, so no token is needed. Failures never reach
        // networkErrorListener: an IOException or IllegalStateException becomes false, including
        // one thrown while reading the base URL, and any other exception propagates.
        return withContext(Dispatchers.IO) {
            try {
                val url = "${tokenManager.getBaseUrl()}/v1/health"
                val request = Request.Builder()
                    .url(url)
                    .get()
                    .addHeader("Accept", "application/json")
                    .build()

                client.newCall(request).execute().use { response ->
                    val isHealthy = response.isSuccessful
                    if (isHealthy) {
                        Log.d(TAG, "Health check passed")
                    } else {
                        Log.w(TAG, "Health check failed with status ${response.code}")
                    }
                    isHealthy
                }
            } catch (e: IOException) {
                Log.w(TAG, "Health check failed: ${e.message}")
                false
            } catch (e: IllegalStateException) {
                Log.w(TAG, "Health check skipped: ${e.message}")
                false
            }
        }
    }
}
