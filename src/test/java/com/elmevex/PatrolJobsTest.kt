/*
 * Drives the module's patrol jobs through the bridge: each test calls @ReactMethods by name with
 * host.call, lets time pass with host.until or host.waitFor, and then checks three places. These
 * are the patrol-sync MMKV store the module writes, the backend's recorded patrol data and the
 * events emitted to JavaScript. Numbers cross the bridge as doubles, so counts read back as 1.0 or
 * 0.0, while section counts compare to Ints. Switching host.network off makes operations only
 * queue; they reach the backend once it is switched back on.
 */
package com.elmevex

import com.elmevex.host.HostTest
import com.elmevex.shared.PatrolSyncConstants.PatrolKeys
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 1–11 and 22: patrol mode, the patrol operations, syncs, the queue and events. */
class PatrolJobsTest : HostTest() {
  /**
   * A getter, so each read opens the multi-process patrol-sync store by id again; this is the
   * store whose keys PatrolKeys names.
   */
  private val patrolStore get() = MMKV.mmkvWithID("patrol-sync", MMKV.MULTI_PROCESS_MODE)

  /**
   * Parses the JSON array kept under key. A missing key reads as an empty array, so checks see
   * size 0 instead of failing on null.
   */
  private fun pending(key: String) = JsonParser.parseString(patrolStore.decodeString(key) ?: "[]") as JsonArray

  @Test
  fun patrolModeStoresTheIdAndCachesTheDetails() {
    host.call("startPatrolMode", "p1")
    assertEquals("p1", host.call("getActivePatrolId"))
    // The details are cached in the background, so the check polls until the details key for p1
    // appears instead of reading once.
    assertTrue(host.until { patrolStore.decodeString(PatrolKeys.details("p1")) != null })
    assertTrue(host.until { host.eventsNamed("onPatrolDataChanged").any { it["patrolId"] == "p1" } })
    // Stopping patrol mode clears the active id, which then reads back as null.
    host.call("stopPatrolMode")
    assertNull(host.call("getActivePatrolId"))
  }

  @Test
  fun eachOperationIsQueuedAndReachesTheBackend() {
    host.call("startPatrolMode", "p1")
    // The trailing null argument is passed through the bridge as null, and the reply is a map
    // carrying success.
    val visit = host.call("visitCheckpoint", "p1", "v1", "c1", "2026-12-15T09:00:00.000Z", null) as Map<*, *>
    assertEquals(true, visit["success"])
    host.call("addComment", "p1", "v1", "All quiet")
    // The issue's entryId is kept so it can be matched later against the tempId of a stored
    // pending entry.
    val issue = host.call("addIssue", "p1", "v1", "c1", "Gate", "Lock", "Broken lock", "note") as Map<*, *>
    host.call("addWork", "p1", "v1", "c1", "Gate", "Paint", "Repaint the gate", "note")
    host.call("addSensor", "p1", "v1", "c1", "Gate", "t1", "Temperature", 21.5, "C", "ok")
    assertTrue(host.until { section("p1", "comments") == 1 && section("p1", "issues") == 1 &&
      section("p1", "works") == 1 && section("p1", "sensors") == 1 })
    // pending is a bridge number, so it is compared with 0.0. It reaches zero only once every
    // queued operation has been synced.
    assertTrue(host.until { (host.call("getQueueStats") as Map<*, *>)["pending"] == 0.0 })
    val visitOnServer = backend.patrol("p1")!!.getAsJsonArray("visits")[0].asJsonObject
    assertEquals("2026-12-15T09:00:00.000Z", visitOnServer.get("startedAt").asString)
    // The sensor value 21.5 must arrive unchanged, with zero tolerance.
    assertEquals(21.5, backend.patrol("p1")!!.getAsJsonArray("sensors")[0].asJsonObject.get("value").asDouble, 0.0)
    // The active patrol keeps its pending entries, marked synced.
    assertTrue(host.until {
      (pending(PatrolKeys.pendingEntries("p1")) + pending(PatrolKeys.pendingSensors("p1"))).all { it.asJsonObject.get("syncStatus").asString == "synced" }
    })
    // The first pending entry carries the issue's entryId as its tempId, which ties the id
    // returned to JavaScript to the stored entry.
    assertEquals(issue["entryId"], pending(PatrolKeys.pendingEntries("p1"))[0].asJsonObject.get("tempId").asString)
    assertEquals(1, pending(PatrolKeys.pendingSensors("p1")).size())
    // Five operations were sent (visit, comment, issue, work and sensor), so five synced events
    // are expected.
    assertTrue(host.until { host.eventsNamed("onOperationSynced").size == 5 })
  }

  @Test
  fun syncPatrolClosesTheOpenVisitsOfATimeTrackedPatrol() {
    // p1 is seeded as time-tracked, and syncPatrol's synced count is the number of open visits it
    // closed, here one.
    val result = host.call("syncPatrol", "p1") as Map<*, *>
    assertEquals(true, result["success"])
    assertEquals(1.0, result["synced"])
    // The second visit was the open one. It is closed with endedAt set equal to its own startedAt.
    val open = backend.patrol("p1")!!.getAsJsonArray("visits")[1].asJsonObject
    assertEquals(open.get("startedAt").asString, open.get("endedAt").asString)
    // Without time tracking nothing is closed.
    assertEquals(0.0, (host.call("syncPatrol", "p2") as Map<*, *>)["synced"])
    // A null schedule falls back to the schedule snapshot.
    backend.seed("""{"id": "p2", "schedule": null, "scheduleSnapshot": {"isTimeTracking": true},
      "visits": [{"id": "v2", "startedAt": "2026-12-15T08:00:00.000Z", "endedAt": null, "checkpoint": {"id": "c3"}}]}""")
    // After p2 is re-seeded with time tracking only in scheduleSnapshot, its one open visit, v2,
    // is closed.
    assertEquals(1.0, (host.call("syncPatrol", "p2") as Map<*, *>)["synced"])
  }

  @Test
  fun anOperationForAnUnknownPatrolIsDropped() {
    host.call("addComment", "gone", "v9", "Hello")
    assertTrue(host.until { host.eventsNamed("onOperationFailed").isNotEmpty() })
    val failure = host.eventsNamed("onOperationFailed").single()
    // The server's error code is passed through. dropped true means the operation leaves the queue
    // instead of waiting for a retry, so nothing stays pending for that patrol.
    assertEquals("PatrolNotFoundException", failure["errorCode"])
    assertEquals(true, failure["dropped"])
    assertEquals(0.0, host.call("getPatrolPendingCount", "gone"))
  }

  @Test
  fun offlineWorkIsCountedThenSyncedWhenTheNetworkComesBack() {
    host.network(false)
    assertEquals(false, host.call("isOnline"))
    host.call("addComment", "p2", "v2", "one")
    host.call("addComment", "p2", "v2", "two")
    // The short wait lets both operations be recorded in the queue before they are counted.
    host.waitFor(200)
    // Both comments count for p2 and in the queue stats, while the backend still has none.
    assertEquals(2.0, host.call("getPatrolPendingCount", "p2"))
    assertEquals(2.0, (host.call("getQueueStats") as Map<*, *>)["pending"])
    assertEquals(0, section("p2", "comments"))
    host.network(true)
    assertTrue(host.until { section("p2", "comments") == 2 })
    // Exactly two connectivity events are expected, offline then online, in that order.
    assertEquals(listOf(false, true), host.eventsNamed("onConnectivityChange").map { it["isOnline"] })
  }

  @Test
  fun triggerSyncAndResumeDrainTheQueue() {
    host.network(false)
    host.call("addComment", "p2", "v2", "queued")
    host.waitFor(100)
    host.network(true)
    assertTrue(host.until { section("p2", "comments") == 1 })
    // The next three comment requests get HTTP 500, so the later comment fails several times
    // before it can land.
    backend.failNext("/comments", 500, 3)
    host.call("addComment", "p2", "v2", "later")
    host.waitFor(300)
    host.call("triggerSync")
    host.resume()
    // Both triggerSync and the host resuming start a drain. The 20 s limit leaves room for the
    // retries after the three failures.
    assertTrue(host.until(20_000) { section("p2", "comments") == 2 })
    assertTrue(host.until { host.call("isSyncing") == false })
  }

  @Test
  fun retryAllFailedResyncsAndCancelStopsAnOperation() {
    // A single 409 refusal puts the comment in the failed count instead of dropping it.
    backend.failNext("/comments", 409)
    host.call("addComment", "p2", "v2", "refused once")
    assertTrue(host.until { (host.call("getQueueStats") as Map<*, *>)["failed"] == 1.0 })
    // retryAllFailed answers how many failed operations of p2 it put back, here one.
    assertEquals(1.0, host.call("retryAllFailed", "p2"))
    assertTrue(host.until { section("p2", "comments") == 1 })

    host.network(false)
    val queued = host.call("addComment", "p2", "v2", "never") as Map<*, *>
    assertTrue(host.call("cancelOperation", queued["entryId"]) as Boolean)
    // The first cancel removes the queued entry, so a second cancel of the same id finds nothing
    // and answers false.
    assertFalse(host.call("cancelOperation", queued["entryId"]) as Boolean)
    assertEquals(0.0, host.call("getPatrolPendingCount", "p2"))
    host.network(true)
    host.waitFor(500)
    // After going back online only the first comment is on the server, so the cancelled one was
    // never sent.
    assertEquals(1, section("p2", "comments"))
  }

  @Test
  fun clearPatrolRemovesItsCacheAndQueue() {
    host.call("startPatrolMode", "p1")
    assertTrue(host.until { patrolStore.decodeString(PatrolKeys.details("p1")) != null })
    host.network(false)
    host.call("addIssue", "p1", "v1", "c1", "Gate", "Lock", "Broken", "note")
    // The network is off, so the issue is still queued when clearPatrol removes both the cached
    // details and the pending entries.
    host.call("clearPatrol", "p1")
    assertNull(patrolStore.decodeString(PatrolKeys.details("p1")))
    assertNull(patrolStore.decodeString(PatrolKeys.pendingEntries("p1")))
    assertEquals(0.0, host.call("getPatrolPendingCount", "p1"))
  }

  @Test
  fun eventsReachJavaScriptOnlyWhileListenersExist() {
    // With the listeners removed, the comment still syncs, but no event is emitted at all.
    host.call("removeListeners", 3.0)
    host.call("addComment", "p2", "v2", "silent")
    assertTrue(host.until { section("p2", "comments") == 1 })
    host.waitFor(200)
    assertTrue(host.events.isEmpty())
    // Adding one listener is enough for events to be emitted again.
    host.call("addListener", "onSyncComplete")
    host.call("addComment", "p2", "v2", "heard")
    assertTrue(host.until { host.eventsNamed("onSyncComplete").isNotEmpty() })
  }
}
