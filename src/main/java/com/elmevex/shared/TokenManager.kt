/*
 * Reads the access token and base URL the app stores, and refreshes the tokens by POSTing the
 * refresh token through the given OkHttp client. A process-wide mutex serializes concurrent
 * refreshes and collapses them onto one request. A missing or refused refresh token ends the
 * session, and the callback hears of it once until resetSessionState. invalidateSession removes
 * the stored tokens and resetSessionState clears the in-memory flags; they are separate calls.
 */
package com.elmevex.shared

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

/**
 * The session's tokens and the backend's base URL, as the JavaScript app stores them in the
 * default MMKV, and the exchange of the refresh token for new tokens.
 */
class TokenManager(
    private val defaultMmkv: MMKV,
    private val okHttpClient: OkHttpClient,
    private val gson: Gson
) {
    companion object {
        private const val TAG = "ElmeVex"
        /**
         * Appended to getBaseUrl's trimmed URL, so it keeps its leading slash.
         */
        private const val REFRESH_PATH = "/v1/mobile/auth/refresh"

        // One refresh at a time in the process; the others wait and share its result.
        private val refreshMutex = Mutex()
    }

    @Volatile
    private var onSessionExpired: (() -> Unit)? = null

    // Per-session state: when this session last refreshed, and whether its expiry was told.
    @Volatile
    private var lastRefreshAt = 0L
    @Volatile
    private var sessionExpiredNotified = false

    fun getAuthToken(): String? =
        defaultMmkv.decodeString(PatrolSyncConstants.AUTH_ACCESS_TOKEN_KEY)?.takeIf { it.isNotEmpty() }

    /** The backend's base URL without a trailing slash; throws while none is stored. */
    fun getBaseUrl(): String =
        defaultMmkv.decodeString(PatrolSyncConstants.NETWORK_URL_KEY)?.trimEnd('/')?.takeIf { it.isNotEmpty() }
            ?: throw IllegalStateException("No base URL stored under ${PatrolSyncConstants.NETWORK_URL_KEY}")

    fun setOnSessionExpired(callback: () -> Unit) {
        onSessionExpired = callback
    }

    /**
     * Trades the refresh token for new tokens and returns the new access token, or null when the
     * refresh failed. A call that waited behind another refresh, or that comes within
     * REFRESH_DEDUP_WINDOW_MS of the last one, gets that refresh's token instead of a new request.
     */
    suspend fun refreshAuthToken(): String? {
        // Read before waiting for the mutex, so a refresh that another caller finishes during the
        // wait can be recognised.
        val tokenBefore = getAuthToken()
        return refreshMutex.withLock {
            val current = getAuthToken()
            // A refresh that finished less than REFRESH_DEDUP_WINDOW_MS ago counts as recent.
            val recent = System.currentTimeMillis() - lastRefreshAt < PatrolSyncConstants.Timeouts.REFRESH_DEDUP_WINDOW_MS
            // E.g. A and B both see T1, and A refreshes to T2. B enters after A, sees T2 differ
            // from T1 and returns T2 without a request. With no token stored, a new request is
            // always made.
            if (current != null && (current != tokenBefore || recent)) {
                Log.d(TAG, "Token refresh shared with the one just made")
                return@withLock current
            }
            // The blocking request runs on IO while the mutex is held, so waiting callers queue
            // behind it.
            withContext(Dispatchers.IO) { requestNewTokens() }
        }
    }

    private fun requestNewTokens(): String? {
        val refreshToken = defaultMmkv.decodeString(PatrolSyncConstants.AUTH_REFRESH_TOKEN_KEY)
        // A missing refresh token ends the session at once, without a request.
        if (refreshToken.isNullOrEmpty()) {
            Log.w(TAG, "No refresh token stored, the session is over")
            expireSession()
            return null
        }
        val body = gson.toJson(mapOf("refreshToken" to refreshToken))
            .toRequestBody("application/json".toMediaType())
        // A missing base URL only skips the refresh; the session is not ended.
        val request = try {
            Request.Builder()
                .url("${getBaseUrl()}$REFRESH_PATH")
                .post(body)
                .addHeader("Accept", "application/json")
                .build()
        } catch (e: IllegalStateException) {
            Log.w(TAG, "Token refresh skipped: ${e.message}")
            return null
        }
        return try {
            okHttpClient.newCall(request).execute().use { response ->
                when {
                    response.isSuccessful -> {
                        val tokens = gson.fromJson(response.body?.string(), JsonObject::class.java)
                        // A 2xx answer without accessToken returns null, stores nothing and leaves
                        // the session as it is.
                        val accessToken = tokens?.get("accessToken")?.asString ?: return null
                        defaultMmkv.encode(PatrolSyncConstants.AUTH_ACCESS_TOKEN_KEY, accessToken)
                        // The refresh token is replaced only when the backend sends a new one.
                        tokens.get("refreshToken")?.asString?.let {
                            defaultMmkv.encode(PatrolSyncConstants.AUTH_REFRESH_TOKEN_KEY, it)
                        }
                        // The moment is kept in memory for the dedup check and also stored in the
                        // default MMKV.
                        lastRefreshAt = System.currentTimeMillis()
                        defaultMmkv.encode(PatrolSyncConstants.AUTH_LAST_REFRESH_TIME_KEY, lastRefreshAt)
                        Log.d(TAG, "Access token refreshed")
                        accessToken
                    }
                    // The backend refused the refresh token itself: the session is over.
                    response.code in 400..499 -> {
                        Log.w(TAG, "Refresh token refused with ${response.code}")
                        expireSession()
                        null
                    }
                    else -> {
                        // A 5xx or any other non-4xx code keeps the session, so the next call may
                        // try to refresh again.
                        Log.w(TAG, "Token refresh failed with ${response.code}")
                        null
                    }
                }
            }
        } catch (e: IOException) {
            // No answer says nothing about the session; it is tried again next time.
            Log.w(TAG, "Token refresh got no answer: ${e.message}")
            null
        }
    }

    /** The callback is told once a session, however many calls find it expired. */
    private fun expireSession() {
        // The flag is volatile, not locked. Its only caller runs under refreshMutex, so checks
        // happen one at a time.
        if (sessionExpiredNotified) return
        sessionExpiredNotified = true
        onSessionExpired?.invoke()
    }

    /** Drops the stored tokens. */
    fun invalidateSession() {
        // Only the stored values are removed; lastRefreshAt and the expiry flag stay until
        // resetSessionState.
        defaultMmkv.removeValueForKey(PatrolSyncConstants.AUTH_ACCESS_TOKEN_KEY)
        defaultMmkv.removeValueForKey(PatrolSyncConstants.AUTH_REFRESH_TOKEN_KEY)
        defaultMmkv.removeValueForKey(PatrolSyncConstants.AUTH_LAST_REFRESH_TIME_KEY)
    }

    /** Forgets this session's refresh and expiry, so that a new sign-in starts clean. */
    fun resetSessionState() {
        // With lastRefreshAt at 0, the next refresh is not taken as recent.
        lastRefreshAt = 0L
        sessionExpiredNotified = false
    }
}
