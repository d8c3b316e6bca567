/*
 * Drives GPS tracking through the host's bridge calls. It checks buffering, flushing to the
 * backend and offline queuing. It also checks the permission refusal and the stop at the end of a
 * patrol's scan window. Numbers come back across the bridge as Double, hence counts such as 3.0.
 */
package com.elmevex

import android.Manifest
import com.elmevex.host.HostTest
import com.elmevex.shared.TimeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Jobs 13 and 24: the patrol track, its tail, and the end of a patrol's window. */
class GpsTrackTest : HostTest() {
  /** Fixes about 70 m and one update interval apart, as the GPS provider gives them. */
  private fun walk(count: Int) = repeat(count) {
    host.gps(30.0 + it * 0.001, 50.0, 5f)
    // Advances the main looper 5 s after each point so timed work between points runs.
    ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
  }

  @Test
  fun fixesAreBufferedAndFlushedToTheBackend() {
    assertTrue(host.call("startGpsTracking", "p1") as Boolean)
    assertEquals(true, host.call("isGpsTracking"))
    walk(3)
    assertEquals(3.0, host.call("getGpsBufferSize"))
    assertEquals(true, host.call("flushGpsBufferNow"))
    assertEquals(0.0, host.call("getGpsBufferSize"))
    val track = backend.patrol("p1")!!.getAsJsonArray("track")
    assertEquals(3, track.size())
    // track[1] is the second point, whose first coordinate is 30.0 + 1·0.001.
    assertEquals(30.001, track[1].asJsonObject.getAsJsonObject("location").getAsJsonArray("coordinates")[0].asDouble, 1e-9)
    assertTrue(host.eventsNamed("onGpsBatchSynced").isNotEmpty())
  }

  @Test
  fun aTailLeftOfflineIsQueuedAndDeliveredLater() {
    host.call("startGpsTracking", "p1")
    host.network(false)
    walk(2)
    host.call("stopGpsTracking")
    assertTrue(host.until { host.eventsNamed("onGpsTrackingStopped").isNotEmpty() })
    assertEquals(false, host.call("isGpsTracking"))
    // The two offline points form one queued item, yet the backend gets both points once back
    // online.
    assertEquals(1.0, host.call("getPatrolPendingCount", "p1"))
    host.network(true)
    assertTrue(host.until { backend.patrol("p1")!!.getAsJsonArray("track")?.size() == 2 })
  }

  @Test
  fun noPermissionNoTrack() {
    shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    assertEquals(false, host.call("startGpsTracking", "p1"))
    assertEquals(1, host.eventsNamed("onGpsTrackingError").size)
  }

  @Test
  fun aFixPastTheScanWindowEndsTheTrackAndDropsTheExpiredPatrol() {
    val now = System.currentTimeMillis()
    // When seeded, autoFinishAt is already 1 s past and scanAllowedUntil is 2 s ahead.
    backend.seed("""{"id": "p3", "status": "IN_PROGRESS", "autoFinishAt": "${TimeUtils.toIso(now - 1000)}",
      "scanAllowedUntil": "${TimeUtils.toIso(now + 2000)}", "schedule": {"isGpsControl": true}, "visits": []}""")
    host.call("startPatrolMode", "p3")
    assertTrue(host.until { host.eventsNamed("onPatrolDataChanged").isNotEmpty() })
    // Clears earlier events so the onGpsPoint check below sees only what follows the start of
    // tracking.
    host.events.clear()
    assertTrue(host.call("startGpsTracking", "p3") as Boolean)
    walk(1)
    assertTrue(host.until { host.call("isGpsTracking") == false })
    assertTrue(host.until { host.call("getActivePatrolId") == null })
    assertTrue(host.eventsNamed("onPatrolDataChanged").any { it["patrolId"] == "p3" })
    assertFalse(host.eventsNamed("onGpsPoint").isNotEmpty())
  }
}
