package com.elmevex.guard

import com.elmevex.shared.TimeUtils

/**
 * Pure decisions about a patrol tab's validity and the moment it closes.
 */
object PatrolExpiry {

    private const val IN_PROGRESS = "IN_PROGRESS"

    /**
     * Whether a fix at [fixTimeMs], allowing for [windowMs], lands past [deadlineMs].
     * Without a known deadline it never does.
     */
    fun isFixPastDeadline(fixTimeMs: Long, deadlineMs: Long?, windowMs: Long): Boolean {
        // Fix 1000, window 500, deadline 1400: 1500 > 1400, so it is past. Landing exactly on the
        // deadline is not past.
        return deadlineMs != null && fixTimeMs + windowMs > deadlineMs
    }

    /**
     * Whether the scan window has closed outright.
     *
     * Until [endMs] is known the window cannot have closed.
     */
    fun isScanWindowOver(endMs: Long?, nowMs: Long): Boolean {
        // Strict comparison: at nowMs == endMs the window is still open.
        return endMs != null && nowMs > endMs
    }

    /**
     * Why a track must not be resumed, or null to resume it.
     *
     * @param status The server's status for the tab, or null when unknown.
     * @param endedAt The server's ISO end time for the tab, or null when unknown.
     * @param scheduled Whether the schedule records a track, or null when unknown.
     */
    fun reasonNotToResumeTrack(
        status: String?,
        endedAt: String?,
        scheduled: Boolean?,
        nowMs: Long
    ): String? {
        // Drop reasons win over the schedule. A null schedule is treated like false, so an unknown
        // schedule never resumes.
        reasonToDrop(status, endedAt, nowMs)?.let { return it }
        if (scheduled == true) return null
        return "schedule records no track"
    }

    /**
     * Why a tab the server knows about must be abandoned here, or null to keep recording.
     *
     * Only real knowledge drops a tab.
     *
     * @param status The server's status for the tab, or null when unknown.
     * @param endedAt The server's ISO end time for the tab, or null when unknown or unparsable.
     * @param nowMs The moment the verdict is taken.
     */
    fun reasonToDrop(status: String?, endedAt: String?, nowMs: Long): String? {
        // Any non-null status other than the exact string IN_PROGRESS drops the tab, including
        // other casings.
        if (status != null && status != IN_PROGRESS) return "server says $status"
        if (endedAt != null) {
            val endMs = TimeUtils.parseIsoMs(endedAt)
            // An end time that fails to parse counts as unknown and keeps the tab.
            if (endMs != null && nowMs > endMs) return "ended at $endedAt"
        }
        return null
    }
}
