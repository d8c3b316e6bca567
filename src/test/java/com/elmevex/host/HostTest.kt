/*
 * Robolectric base for host tests. startHost builds a fresh PatrolBackend seeded from PATROLS, and
 * a Host bound to it, before each test. stopBackend shuts the server after each test. Subclasses
 * drive host and read the server's stored state through backend and section.
 */
package com.elmevex.host

import com.elmevex.backend.PatrolBackend
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A test of the module as ElmeVexPackage creates it, with JS listening, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class], instrumentedPackages = ["com.facebook.react.bridge"])
abstract class HostTest {
  lateinit var backend: PatrolBackend
  lateinit var host: Host

  /**
   * This is open so that a subclass can override it to false, which builds the Host with
   * grantLocation false.
   */
  open val grantLocation = true

  /**
   * A new backend per test means no patrol edits, stored items or recorded calls carry into the
   * next test.
   */
  @Before
  fun startHost() {
    backend = PatrolBackend().seed(PATROLS).start()
    host = Host(backend, grantLocation)
    host.call("addListener", "onSyncComplete")
  }

  @After
  fun stopBackend() {
    // This wait comes before backend.stop(), so the server still answers requests while it runs.
    host.waitFor(100)
    backend.stop()
  }

  /**
   * Reads a copy of the stored patrol and gives 0 when the patrol or the array is absent. For
   * example, section("p1", "comments") is 0 until a comment is posted, since the seed has no
   * comments array.
   */
  fun section(patrolId: String, name: String) = backend.patrol(patrolId)?.getAsJsonArray(name)?.size() ?: 0

  companion object {
    /** p1 tracks time and has an open visit; p2 is a plain patrol. */
    const val PATROLS = """[
      {"id": "p1", "status": "IN_PROGRESS", "autoFinishAt": "2099-01-01T00:00:00.000Z",
       "scanAllowedUntil": "2099-01-01T00:00:00.000Z", "schedule": {"isTimeTracking": true, "isGpsControl": true},
       "visits": [{"id": "v1", "startedAt": null, "endedAt": null, "checkpoint": {"id": "c1"}},
                  {"id": "v-open", "startedAt": "2026-12-15T08:00:00.000Z", "endedAt": null, "checkpoint": {"id": "c2"}}]},
      {"id": "p2", "status": "IN_PROGRESS", "schedule": {"isTimeTracking": false},
       "visits": [{"id": "v2", "startedAt": null, "endedAt": null, "checkpoint": {"id": "c3"}}]}
    ]"""
  }
}
