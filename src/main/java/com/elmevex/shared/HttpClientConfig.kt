/*
 * Bundles connect, read and write timeouts with a call timeout, and provides the foreground and
 * background presets built from PatrolSyncConstants.Timeouts.
 */
package com.elmevex.shared

/**
 * Timeouts of a PatrolHttpClient. The whole call may take as long as its three phases together.
 */
class HttpClientConfig(
    val connectTimeoutMs: Long,
    val readTimeoutMs: Long,
    val writeTimeoutMs: Long,
    val callTimeoutMs: Long = connectTimeoutMs + readTimeoutMs + writeTimeoutMs
) {
    /**
     * Both presets leave the call timeout to its default, the sum of their three phase timeouts.
     */
    companion object {
        /** The user is waiting on these calls. */
        val FOREGROUND = HttpClientConfig(
            PatrolSyncConstants.Timeouts.FOREGROUND_CONNECT_MS,
            PatrolSyncConstants.Timeouts.FOREGROUND_READ_MS,
            PatrolSyncConstants.Timeouts.FOREGROUND_WRITE_MS
        )

        /** Background sync: 40 s at most a call, inside the 60 s sync lock. */
        val BACKGROUND = HttpClientConfig(
            PatrolSyncConstants.Timeouts.BACKGROUND_CONNECT_MS,
            PatrolSyncConstants.Timeouts.BACKGROUND_READ_MS,
            PatrolSyncConstants.Timeouts.BACKGROUND_WRITE_MS
        )
    }
}
