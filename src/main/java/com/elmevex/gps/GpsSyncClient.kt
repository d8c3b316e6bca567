/*
 * Uploads a patrol's GPS points to the server as a single JSON POST and reports whether the upload
 * worked. GpsTrackPayload.apiPoints converts and filters the points first. The result is wrapped
 * with the patrolId and sent through HttpRequestExecutor. That executor uses a copy of the shared
 * OkHttp client with GPS-specific timeouts.
 */
package com.elmevex.gps

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.elmevex.domain.entity.GpsPoint
import com.elmevex.shared.HttpRequestExecutor
import com.elmevex.shared.PatrolHttpClient
import com.elmevex.shared.PatrolSyncConstants
import com.elmevex.shared.TokenManager
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

class GpsSyncClient(
    private val tokenManager: TokenManager,
    private val gson: Gson,
) {
    companion object {
        private const val TAG = "ElmeVex"
    }

    /**
     * newBuilder starts from the shared client's configuration and changes only the connect, read
     * and write timeouts, all set to the same GPS sync limit.
     */
    private val httpClient = PatrolHttpClient.sharedClient.newBuilder()
        .connectTimeout(PatrolSyncConstants.Gps.SYNC_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .readTimeout(PatrolSyncConstants.Gps.SYNC_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .writeTimeout(PatrolSyncConstants.Gps.SYNC_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .build()

    private val executor = HttpRequestExecutor(httpClient, tokenManager)

    suspend fun syncPoints(points: List<GpsPoint>, patrolId: String): Boolean {
        val apiPoints = GpsTrackPayload.apiPoints(points, gson)
        // If no point survives filtering, the method returns true without any network call, so an
        // empty or all-invalid batch counts as synced.
        if (apiPoints.size() == 0) {
            Log.d(TAG, "GPS: Sync - no valid points")
            return true
        }

        val url = "${tokenManager.getBaseUrl()}/v1/mobile/gpsTracking/track"
        val payload = JsonObject().apply {
            addProperty("patrolId", patrolId)
            add("points", apiPoints)
        }
        val body = gson.toJson(payload).toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url(url)
            .post(body)
            .addHeader("Content-Type", "application/json")
            .addHeader("Accept", "application/json")

        // The success block only logs and yields Unit, so the outcome depends entirely on whether
        // the executor returns a success or a failure Result.
        val requestResult = executor.execute(request) {
            Log.d(TAG, "GPS: Sync success - ${apiPoints.size()} points")
            Result.success(Unit)
        }
        // The Result becomes a plain boolean, and on failure the exception message, if any, is
        // logged.
        return requestResult.isSuccess.also { result ->
            if (!result) {
                Log.e(TAG, "GPS: Sync failed: ${requestResult.exceptionOrNull()?.message}")
            }
        }
    }
}
