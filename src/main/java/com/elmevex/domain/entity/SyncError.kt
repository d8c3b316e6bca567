package com.elmevex.domain.entity

/**
 * Typed error hierarchy for the sync subsystem.
 *
 * Provides structured error information with permanence classification.
 */
sealed class SyncError(open val message: String) {

    /**
     * HTTP error response from the server.
     * - 401: authentication
     * - 400/403/404/422: client error (permanent)
     * - 5xx: server error
     * Some responses also carry an [errorCode] in the body JSON, populated
     * lazily by parsing [message].
     */
    data class Http(
        val code: Int,
        override val message: String
    ) : SyncError(message) {
        /**
         * Parsed on first access only. For a message containing "errorCode": "E42" this yields
         * E42; it is null when no quoted string value follows that key.
         */
        val errorCode: String? by lazy {
            ERROR_CODE_REGEX.find(message)?.groupValues?.getOrNull(1)
        }

        private companion object {
            val ERROR_CODE_REGEX = Regex(""""errorCode"\s*:\s*"([^"]+)"""")
        }
    }

    /** Network connectivity failure. */
    data class Network(
        val cause: Throwable
    ) : SyncError(cause.message ?: "Network error")

    /** Request timeout. */
    data class Timeout(
        val durationMs: Long = 0
    ) : SyncError("Timeout after ${durationMs}ms")

    /** Unknown / unclassified error. */
    data class Unknown(
        override val message: String
    ) : SyncError(message)

    /** Whether this error is permanent (won't resolve by retrying). */
    val isPermanent: Boolean get() = when (this) {
        is Http -> code in listOf(400, 403, 404, 422)
        else -> false
    }

    /** Whether this is an authentication error (requires re-login). */
    val isAuthError: Boolean get() = this is Http && code == 401

    /** Whether this is a server error (5xx). */
    val isServerError: Boolean get() = this is Http && code in 500..599

    /** Whether this is a network connectivity issue. */
    val isNetworkError: Boolean get() = this is Network || this is Timeout

    companion object {
        /** Create from an exception. */
        fun fromException(e: Throwable): SyncError = when (e) {
            is java.net.SocketTimeoutException -> Timeout()
            is java.net.UnknownHostException -> Network(e)
            is java.io.IOException -> {
                // A null message becomes empty, so it matches no pattern and yields Network.
                val msg = e.message?.lowercase() ?: ""
                // Only the substring "timeout" changes the outcome here. Every other IOException
                // becomes Network.
                when {
                    "timeout" in msg -> Timeout()
                    "unreachable" in msg || "connection refused" in msg || "no route" in msg -> Network(e)
                    else -> Network(e)
                }
            }
            else -> Unknown(e.message ?: "Unknown error")
        }

        /** Create from an HTTP response code. */
        fun fromHttpResponse(code: Int, body: String?): SyncError = Http(code, body ?: "HTTP $code")

        /** Create from a raw error string. */
        fun fromString(error: String): SyncError {
            // Try to extract HTTP status code from common patterns
            val httpMatch = Regex("API error:\\s*(\\d{3})").find(error)
            // The HTTP status pattern wins over every later check. "API error: 503 Connection
            // refused" becomes Http(503), not Network.
            if (httpMatch != null) {
                val code = httpMatch.groupValues[1].toIntOrNull()
                if (code != null) return Http(code, error)
            }

            // Check for auth failure
            if (error.contains("Authentication failed") || error.contains("No auth token")) {
                // Mapped to 401 so isAuthError reports true for these text-only failures.
                return Http(401, error)
            }

            // Check for network-related patterns
            val networkPatterns = listOf(
                "Unable to resolve host",
                "No address associated with hostname",
                "Network is unreachable",
                "Connection refused",
                "Connection reset",
                "UnknownHostException",
                "ConnectException",
                "NoRouteToHostException",
                "SSLHandshakeException",
                "SSLException",
                "Failed to connect"
            )
            // Network patterns are checked before timeout patterns, so "Connection refused after
            // timeout" becomes Network. Matching ignores case.
            for (p in networkPatterns) {
                if (error.contains(p, ignoreCase = true)) {
                    return Network(java.io.IOException(error))
                }
            }

            // Check for timeout patterns
            val timeoutPatterns = listOf(
                "timeout", "ETIMEDOUT", "SocketTimeoutException", "Connection timed out"
            )
            for (p in timeoutPatterns) {
                if (error.contains(p, ignoreCase = true)) {
                    // Duration is unknown here, so the message reads "Timeout after 0ms".
                    return Timeout()
                }
            }

            // Unknown is never permanent, auth, server or network, so callers treat it as
            // retryable.
            return Unknown(error)
        }
    }
}
