/*
 * Checks the rules beneath the patrol jobs directly on their classes rather than through the
 * bridge. It covers how SyncEngine sorts failures into dropped, kept or held back, how
 * PatrolHttpClient retries server errors, and how the queue orders and counts operations. It also
 * covers how SyncError classifies error strings, the deadline and clock helpers, media failure
 * classes and the shake detector's profiles. The engine is built from the ServiceLocator's own
 * token manager, queue storage and Gson, so it works on the same queue that the tests fill with
 * enqueueSync and rewrite with saveQueue.
 */
package com.elmevex

import android.hardware.Sensor
import android.hardware.SensorManager
import com.elmevex.di.ServiceLocator
import com.elmevex.domain.entity.SyncError
import com.elmevex.guard.PatrolExpiry
import com.elmevex.host.HostTest
import com.elmevex.shake.ShakeDetector
import com.elmevex.shared.PatrolHttpClient
import com.elmevex.shared.TimeUtils
import com.elmevex.sync.SyncEngine
import com.elmevex.sync.SyncEventListener
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.SensorEventBuilder

/** The rules the jobs rest on: failure handling, error classes, queue order, retries, time, expiry, shakes. */
class RulesTest : HostTest() {
  /**
   * Type and dropped flag of each failed operation, in the order the engine reports them; cleared
   * between the phases of a test.
   */
  private val failures = mutableListOf<Pair<String, Boolean>>()

  /**
   * Lazy, so the ServiceLocator is read on first use inside a test rather than when the test
   * object is built. The listener ignores everything except failures.
   */
  private val engine by lazy {
    val locator = ServiceLocator.instance
    SyncEngine(PatrolHttpClient(locator.tokenManager, locator.gson), locator.queueStorage, locator.gson, object : SyncEventListener {
      override fun onSyncStart(patrolId: String?) {}
      override fun onSyncComplete(patrolId: String?, synced: Int, failed: Int) {}
      override fun onOperationSynced(operationId: String, type: String, patrolId: String) {}
      override fun onOperationFailed(operationId: String, type: String, patrolId: String, error: String, dropped: Boolean, errorCode: String?) {
        failures.add(type to dropped)
      }
    })
  }

  /**
   * A getter, so it always reads the locator's current queue storage.
   */
  private val queue get() = ServiceLocator.instance.queueStorage

  /** Queues an operation offline, then gives it a failure history. */
  private fun queued(type: String, payload: String, retryCount: Int = 0, failedAgoMs: Long? = null): String {
    // Alerts are queued under the standalone marker with high priority; every other type belongs
    // to p2 at normal priority.
    val id = if (type == "alert") queue.enqueueSync(type, "__standalone__", payload, "high")
      else queue.enqueueSync(type, "p2", payload, "normal")
    // Rewrites the whole queue with only the new operation changed. retryCount is set, and
    // firstFailedAt is set failedAgoMs before TimeUtils.nowMs, so 700_000 gives a failure 700 s
    // old; a null failedAgoMs leaves firstFailedAt unset.
    queue.saveQueue(queue.getQueue().map { op ->
      if (op["id"] != id) op else op + mapOf("retryCount" to retryCount) +
        (failedAgoMs?.let { mapOf("firstFailedAt" to TimeUtils.nowMs() - it) } ?: emptyMap())
    })
    return id
  }

  @Test
  fun syncEngineDropsRetriesOrHoldsBackByTheKindOfFailure() = runBlocking {
    host.network(false)
    host.call("triggerSync")
    // Refused three times over more than 600 s: dropped. Over 300 s: kept. An alert: never dropped.
    val old = queued("add_comment", """{"text":"old"}""", retryCount = 2, failedAgoMs = 700_000)
    val young = queued("add_comment", """{"text":"young"}""", retryCount = 2, failedAgoMs = 300_000)
    val alert = queued("alert", """{"alertType":"ALARM"}""", retryCount = 5, failedAgoMs = 900_000)
    backend.failNext("/comments", 409)
    backend.failNext("/alerts", 409)
    // syncAll runs every queued operation: the alert, the old comment and the young comment.
    engine.syncAll()
    // Failures are reported in processing order, so the high-priority alert comes before the
    // normal comment, even though the alert has five retries and a first failure 900 s old.
    assertEquals(listOf("alert" to false, "add_comment" to true), failures)
    assertFalse(queue.getQueue().any { it["id"] == old })
    // The failed comment held back the younger one of the same patrol.
    assertEquals("PENDING", queue.getQueue().single { it["id"] == young }["status"])
    // The alert stays in the queue, marked FAILED.
    assertEquals("FAILED", queue.getQueue().single { it["id"] == alert }["status"])

    // A permanent refusal drops at once; a network failure keeps the count.
    failures.clear()
    // A 400 counts as permanent, so the young comment is dropped on this attempt despite its
    // earlier history.
    backend.failNext("/comments", 400)
    engine.syncPatrol("p2")
    assertEquals(listOf("add_comment" to true), failures)
    queued("add_comment", """{"text":"net"}""")
    // With the backend stopped, the next sync meets a connection failure instead of an HTTP reply.
    backend.stop()
    engine.syncPatrol("p2")
    val kept = queue.getQueue().single { (it["payload"] as String).contains("net") }
    assertEquals("FAILED", kept["status"])
    // The entry is FAILED, but its retryCount stays 0, so a network failure does not use up a
    // retry.
    assertEquals(0, (kept["retryCount"] as Number).toInt())
  }

  @Test
  fun serverErrorsAreRetriedWithBackoff() = runBlocking {
    // Calling isOnline through the host forces the host's lazy module to be created before the
    // client is built.
    val client = PatrolHttpClient(ServiceLocator.instance.tokenManager.also { host.call("isOnline") }, ServiceLocator.instance.gson)
    // Two 503 replies and then success: the third attempt succeeds, and the waits before it add up
    // to at least 3 s, which the timing check measures.
    backend.failNext("/comments", 503, 2)
    val started = System.currentTimeMillis()
    assertTrue(client.addComment("p2", "third time", null, "key-1").isSuccess)
    assertTrue(System.currentTimeMillis() - started >= 3_000)
    assertEquals(3, backend.calls.count { it.path.endsWith("/comments") })
    backend.failNext("/comments", 404)
    // A 404 is not retried, and the failure message begins with the status in the form API error:
    // 404.
    assertTrue(client.addComment("p2", "x", null, "key-2").exceptionOrNull()!!.message!!.startsWith("API error: 404"))
  }

  @Test
  fun queueOrderAndStatusChanges() = runBlocking {
    host.network(false)
    host.call("isOnline")
    val low = queue.enqueueSync("gps_track_batch", "p2", "{}", "low")
    val normal = queue.enqueueSync("add_comment", "p2", "{}", "normal")
    val high = queue.enqueueSync("alert", "p2", "{}", "high")
    // Pending operations come out by priority (high, normal, low), not in the order they were
    // queued.
    assertEquals(listOf(high, normal, low), queue.getPendingOperations("p2").map { it["id"] })
    queue.markFailed(normal, "API error: 500 - x")
    // A server error (500) counts a retry, taking retryCount from 0 to 1.
    assertEquals(1, (queue.getQueue().single { it["id"] == normal }["retryCount"] as Number).toInt())
    queue.markFailed(normal, "Connection refused")
    // A connection error leaves retryCount at 1.
    assertEquals(1, (queue.getQueue().single { it["id"] == normal }["retryCount"] as Number).toInt())
    // A FAILED operation cannot be cancelled, while the still pending low one can.
    assertFalse(queue.cancelSync(normal))
    assertEquals(1, queue.retryAllFailedSync("p2"))
    // retryAllFailedSync answers how many operations it reset, and the reset sets retryCount back
    // to 0.
    assertEquals(0, (queue.getQueue().single { it["id"] == normal }["retryCount"] as Number).toInt())
    assertTrue(queue.cancelSync(low))
    // Three were queued and one was cancelled, so two remain counted for p2.
    assertEquals(2, queue.getPendingCountSync("p2"))
  }

  @Test
  fun errorStringsFallIntoTheirClasses() {
    // The JSON body after the status supplies errorCode, and a 404 counts as permanent.
    val gone = SyncError.fromString("""API error: 404 - {"errorCode":"PatrolNotFoundException"}""")
    assertTrue(gone.isPermanent)
    assertEquals("PatrolNotFoundException", (gone as SyncError.Http).errorCode)
    assertTrue(SyncError.fromString("Authentication failed").isAuthError)
    assertTrue(SyncError.fromString("failed to connect: Connection refused").isNetworkError)
    assertTrue(SyncError.fromString("SocketTimeoutException: timeout") is SyncError.Timeout)
    // A string starting with an API status is classed by that status, even when it also names a
    // refused connection.
    assertFalse(SyncError.fromString("API error: 503 Connection refused").isNetworkError)
    val unknown = SyncError.fromString("something odd")
    // A string matching no pattern falls into none of the three classes.
    assertFalse(unknown.isPermanent || unknown.isNetworkError || unknown.isAuthError)
  }

  @Test
  fun patrolDeadlinesAndTheServerClock() {
    assertTrue(PatrolExpiry.isFixPastDeadline(1_000, 1_400, 500))
    // With 1_400 and 500 as the last two arguments, 1_000 is past the deadline and 900 is not. A
    // null deadline is never past.
    assertFalse(PatrolExpiry.isFixPastDeadline(900, 1_400, 500))
    assertFalse(PatrolExpiry.isFixPastDeadline(1_000, null, 500))
    // Equal values do not end the scan window.
    assertFalse(PatrolExpiry.isScanWindowOver(1_000, 1_000))
    assertEquals("server says FINISHED", PatrolExpiry.reasonToDrop("FINISHED", null, 0))
    // An end time long before now gives a reason starting with ended at, while an unparseable one
    // gives no reason at all.
    assertTrue(PatrolExpiry.reasonToDrop("IN_PROGRESS", "2020-01-01T00:00:00Z", System.currentTimeMillis())!!.startsWith("ended at"))
    assertNull(PatrolExpiry.reasonToDrop(null, "not a date", System.currentTimeMillis()))
    assertEquals("schedule records no track", PatrolExpiry.reasonNotToResumeTrack("IN_PROGRESS", null, null, 0))

    // The server's clock, anchored once, moves on with the device's uptime.
    val server = System.currentTimeMillis() + 3_600_000
    // The anchor is set an hour ahead of the device clock.
    TimeUtils.recordServerTime(server)
    val now = TimeUtils.nowMs()
    // nowMs must read the anchor plus at most one second of elapsed uptime.
    assertTrue(now in server..server + 1_000)
    // A round trip through ISO text keeps the time to the whole second.
    assertEquals(now / 1000, TimeUtils.parseIsoMs(TimeUtils.toIso(now))!! / 1000)
  }

  @Test
  fun mediaFailuresAreClassified() {
    host.call("startPatrolMode", "p2")
    val file = java.io.File(host.app.cacheDir, "m.jpg").apply { writeBytes(ByteArray(10)) }
    val id = host.call("queueMediaUpload", "file://${file.absolutePath}", "photo", "p2", "o", "g", "c3", "v2", "Door") as String
    // A 500 from presign is a backend failure: not permanent, the retry count rises to 1, and the
    // entry goes back to queued.
    backend.failNext("/files/presign", 500)
    host.call("processMediaQueue")
    assertTrue(host.until { host.eventsNamed("onMediaUploadFailed").isNotEmpty() })
    val backendError = host.eventsNamed("onMediaUploadFailed").single()
    assertEquals(false, backendError["permanent"])
    assertEquals(1.0, backendError["retryCount"])
    assertTrue((host.call("getMediaUploadStatus", id) as String).contains("\"status\":\"queued\""))
    // A stopped backend is a network failure, which leaves the retry count at 1.
    backend.stop()
    host.call("processMediaQueue")
    assertTrue(host.until { host.eventsNamed("onMediaUploadFailed").size == 2 })
    assertEquals(true, host.eventsNamed("onMediaUploadFailed")[1]["isNetworkError"])
    assertEquals(1.0, host.eventsNamed("onMediaUploadFailed")[1]["retryCount"])
  }

  @Test
  fun shakeProfilesAndTheQuietGate() {
    val sensor = host.app.getSystemService(SensorManager::class.java)!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!!
    // The detector is fed samples directly through onSample, using the accelerometer the host
    // registered.
    val detector = ShakeDetector(host.app.getSystemService(SensorManager::class.java)!!)
    var shakes = 0
    detector.listener = ShakeDetector.OnShakeListener { shakes++ }
    var t = 0L
    // Two axes swinging at [g] g, reversing every [halfPeriodMs].
    fun feed(ms: Long, g: Double, halfPeriodMs: Long = 125) = (0 until ms step 20).forEach { offset ->
      val sign = if ((offset / halfPeriodMs) % 2 == 0L) 1.0 else -1.0
      // Samples come every 20 ms, and timestamps are in nanoseconds, hence ms × 1_000_000. With
      // halfPeriodMs 400, offsets 0–380 get sign +1 and 400–780 get −1. x and y swing opposite at
      // 9.81 × g while z holds one g, and t advances by ms after each feed so the feeds follow one
      // another.
      detector.onSample(SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp((t + offset) * 1_000_000)
        .setValues(floatArrayOf((9.81 * g * sign).toFloat(), (-9.81 * g * sign).toFloat(), 9.81f)).build())
    }.also { t += ms }
    // A still start of 100 ms.
    feed(100, 0.0)
    // Reversals 400 ms apart are too slow for the alarm, not for the cancel.
    feed(2000, 10.0, 400)
    assertEquals(0, shakes)
    detector.useCancelProfile = true
    feed(2000, 10.0, 400)
    // The cancel profile accepts the same 400 ms reversals and reports exactly one shake over 2 s.
    assertEquals(1, shakes)
    // With the quiet gate, motion before stillness does not count.
    detector.useCancelProfile = false
    detector.requireQuietFirst = true
    feed(1500, 10.0)
    // With the quiet gate on and no stillness yet, 1.5 s of fast shaking adds nothing.
    assertEquals(1, shakes)
    feed(1200, 0.0)
    feed(1500, 10.0)
    // 1.2 s of stillness opens the gate, so the next shaking counts.
    assertEquals(2, shakes)
  }
}
