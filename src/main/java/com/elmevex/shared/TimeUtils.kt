package com.elmevex.shared

import android.os.SystemClock
import android.util.Log
import com.tencent.mmkv.MMKV
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Centralised time utilities for the patrol sync system.
 */
object TimeUtils {
  /**
   * SimpleDateFormat is not thread-safe, so every use of both formatters is synchronized on this
   * instance. The quoted 'Z' is a literal: output is always UTC, and inputs with a numeric offset
   * fail to parse.
   */
  private val isoFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
    timeZone = TimeZone.getTimeZone("UTC")
  }

  // Secondary format for ISO timestamps without milliseconds; parseIsoMs falls back to it.
  private val isoFormatterNoMillis = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
    timeZone = TimeZone.getTimeZone("UTC")
  }

  // Server time offset and anchor are kept in MMKV (persists across app restarts).

  fun nowIso(): String = synchronized(isoFormatter) {
    isoFormatter.format(Date(nowMs()))
  }

  fun nowMs(): Long {
    val mmkv = MMKV.defaultMMKV()
    // Preferred: anchor + elapsedRealtime delta. The uptime delta is
    // monotonic, so changing the device clock afterwards doesn't move
    // the result.
    val anchorMs = mmkv.decodeLong("server_time_anchor_ms", 0L)
    // These literal key names must match SharedKeys.SERVER_TIME_ANCHOR_MS and
    // SERVER_TIME_ANCHOR_UPTIME.
    val anchorUptime = mmkv.decodeLong("server_time_anchor_uptime_ms", 0L)
    val nowUptime = SystemClock.elapsedRealtime()
    // Only trust the anchor if it's self-consistent: a real anchor
    // has a positive uptime that is not in the future. A reboot
    // makes elapsedRealtime < anchorUptime — fall through to the
    // wall-clock fallback then.
    if (anchorMs > 0L && anchorUptime in 1L..nowUptime) {
      // Example: an anchor of 1,000,000 ms recorded at uptime 50,000 returns 1,030,000 at uptime
      // 80,000.
      val corrected = anchorMs + (nowUptime - anchorUptime)
      Log.d("TimeUtils", "nowMs: from anchor, age=${nowUptime - anchorUptime}ms, corrected=$corrected")
      return corrected
    }
    // Fallback: wall-clock + offset (no anchor yet, or rebooted).
    val offset = mmkv.decodeDouble(PatrolSyncContract.SharedKeys.SERVER_TIME_OFFSET, 0.0).toLong()
    val corrected = System.currentTimeMillis() + offset
    Log.d("TimeUtils", "nowMs: offset=${offset}ms, device=${System.currentTimeMillis()}, corrected=$corrected")
    return corrected
  }

  // Parse an ISO timestamp 'YYYY-MM-DDTHH:mm:ss(.SSS)?Z' to epoch
  // millis, or null if it can't be parsed.
  fun parseIsoMs(iso: String): Long? = synchronized(isoFormatter) {
    // The millisecond pattern is tried first, then the pattern without milliseconds.
    runCatching { isoFormatter.parse(iso)?.time }.getOrNull()
      ?: runCatching { isoFormatterNoMillis.parse(iso)?.time }.getOrNull()
  }

  /**
   * Record the server's current time. The offset and a monotonic anchor are persisted to MMKV
   * and read by nowMs().
   */
  fun recordServerTime(serverTimeMs: Long) {
    val deviceMs = System.currentTimeMillis()
    // Example: a server time of 1,000,500 and a device time of 1,000,000 give an offset of +500
    // ms.
    val offsetMs = serverTimeMs - deviceMs
    try {
      // No default MMKV instance: skip the update.
      val mmkv = MMKV.defaultMMKV() ?: return
      mmkv.encode(PatrolSyncContract.SharedKeys.SERVER_TIME_OFFSET, offsetMs.toDouble())
      // Anchor: a monotonic reference point for nowMs(), so subsequent
      // nowMs() calls advance with elapsedRealtime instead of the wall clock.
      mmkv.encode(PatrolSyncContract.SharedKeys.SERVER_TIME_ANCHOR_MS, serverTimeMs)
      mmkv.encode(
        PatrolSyncContract.SharedKeys.SERVER_TIME_ANCHOR_UPTIME,
        SystemClock.elapsedRealtime(),
      )
    } catch (t: Throwable) {
      Log.w("TimeUtils", "could not store the server time offset: ${t.message}")
    }
  }

  /**
   * Formats in UTC with milliseconds, the same pattern nowIso() uses.
   */
  fun toIso(ms: Long): String = synchronized(isoFormatter) {
    isoFormatter.format(Date(ms))
  }
}
