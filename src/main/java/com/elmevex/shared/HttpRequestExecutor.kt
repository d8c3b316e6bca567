/*
 * Wraps one OkHttp call in a Result on the IO dispatcher. onSuccess runs inside use, so it must
 * read the body before the response closes.
 */
package com.elmevex.shared

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * Runs an authorized request off the main thread: adds the Bearer token, refreshes it once on a
 * 401 and tries again, and reports any other non-2xx as "API error: <code> - <body>", the form
 * SyncError.fromString reads.
 */
class HttpRequestExecutor(
    private val okHttpClient: OkHttpClient,
    private val tokenManager: TokenManager
) {
    suspend fun <T> execute(
        requestBuilder: Request.Builder,
        onSuccess: (Response) -> Result<T>
    ): Result<T> = withContext(Dispatchers.IO) {
        // Without a stored token no request is made.
        val token = tokenManager.getAuthToken()
            ?: return@withContext Result.failure(Exception("No auth token"))
        try {
            var response = call(requestBuilder, token)
            // Only one refresh happens per call; a second 401 is reported as an API error.
            if (response.code == 401) {
                // The refused response is closed before the retry so its connection is released.
                response.close()
                val newToken = tokenManager.refreshAuthToken()
                    ?: return@withContext Result.failure(Exception("Authentication failed"))
                response = call(requestBuilder, newToken)
            }
            response.use {
                if (it.isSuccessful) onSuccess(it)
                else Result.failure(apiError(it))
            }
        } catch (e: IOException) {
            // IOExceptions become failures. Other exceptions, including those from onSuccess,
            // reach the caller.
            Result.failure(e)
        }
    }

    /**
     * apiError reads the body, which consumes it, so it can be called once per response.
     */
    companion object {
        /** A non-2xx answer in the form SyncError.fromString and MediaUploadManager read. */
        fun apiError(response: Response) = Exception("API error: ${response.code} - ${response.body?.string() ?: "Unknown error"}")
    }

    /**
     * header() sets the value rather than adding one, so reusing the builder for the retry sends
     * only the refreshed token.
     */
    private fun call(requestBuilder: Request.Builder, token: String): Response =
        okHttpClient.newCall(requestBuilder.header("Authorization", "Bearer $token").build()).execute()
}
