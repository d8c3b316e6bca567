package com.elmevex.sync

import com.elmevex.shared.TimeUtils

/**
 * Default wall-clock source for [SyncEngine], backed by `TimeUtils.nowMs`.
 */
internal object SyncEngineClock {
    /**
     * Milliseconds as given by TimeUtils.nowMs, SyncEngine's default time source.
     */
    fun nowMs(): Long = TimeUtils.nowMs()
}
