/*
 * Exercises guard mode through the host: shake alerts and their cancelling, and a thrown device
 * reported as vandalism. It also covers the guard and presence layers in GuardService, SIM and
 * position reports, the start at boot, the background sync worker and the battery optimisation
 * request. Accelerometer input is built as rows of time in ms, x, y and z, with times running on
 * from one batch to the next. Alerts are checked by the types the backend received.
 */
package com.elmevex

import android.os.PowerManager
import android.provider.Settings
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.elmevex.guard.GuardCore
import com.elmevex.guard.GuardService
import com.elmevex.host.Host
import com.elmevex.host.HostTest
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Jobs 14–17, 20, 21, 23 and 25: guard mode and its detectors, background work, the device. */
class GuardJobsTest : HostTest() {
  /**
   * Sample time shared by all batches. Each batch starts here and moves it on by its length, so
   * two accel calls never overlap in time.
   */
  private var clockMs = 1_000L

  /** [ms] of samples every [stepMs], each (x, y, z) in m/s² from [shape] at the sample's offset. */
  private fun samples(ms: Long, stepMs: Long = 20, shape: (Long) -> Triple<Double, Double, Double>): List<DoubleArray> =
    (0 until ms step stepMs).map { offset ->
      val (x, y, z) = shape(offset)
      // Row layout: absolute time in ms, then x, y and z.
      doubleArrayOf((clockMs + offset).toDouble(), x, y, z)
    }.also { clockMs += ms }

  /** A hard shake: two axes swinging ±10 g four times a second. */
  private fun shake(ms: Long = 1500) = samples(ms) { t ->
    val sign = if ((t / 125) % 2 == 0L) 1.0 else -1.0
    // t/125 flips the sign every 125 ms, a full swing every 250 ms. 98 m/s² is about 10 g, and
    // gravity stays on z. At 20 ms steps, the default 1500 ms is 75 rows.
    Triple(98.0 * sign, -98.0 * sign, 9.81)
  }

  /**
   * Gravity only, 9.81 m/s² on z.
   */
  private fun still(ms: Long, stepMs: Long = 20) = samples(ms, stepMs) { Triple(0.0, 0.0, 9.81) }

  /**
   * Uses alertType when present, type otherwise.
   */
  private fun alertTypes() = backend.alerts().map { it.asJsonObject.get("alertType")?.asString ?: it.asJsonObject.get("type").asString }

  @Test
  fun aShakeStartsTheCountdownAndTheAlertIsSent() {
    // The detectors are built by a guard layer; shake detection is then switched on and off.
    host.call("startGuardMode")
    host.call("stopShakeDetection")
    host.call("startShakeDetection")
    assertEquals(true, host.call("isShakeDetectionActive"))
    host.accel(still(200) + shake())
    assertEquals(1, host.eventsNamed("onAlertCountdownStarted").size)
    // The 9 s of idling lets the countdown finish; the alert reaches the backend only after
    // runWork.
    ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS)
    assertEquals(1, host.eventsNamed("onAlertSent").size)
    host.runWork()
    assertTrue(host.until { alertTypes() == listOf("ALARM") })
    host.call("stopShakeDetection")
    assertEquals(false, host.call("isShakeDetectionActive"))
  }

  @Test
  fun aSecondShakeAfterTheArmingDelayCancels() {
    host.call("startGuardMode")
    host.accel(still(200) + shake())
    ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
    // In sample time the first shake ends at 2700 ms and the second starts 1200 ms later, at 3900
    // ms.
    host.accel(still(1200) + shake())
    assertEquals(1, host.eventsNamed("onAlertCountdownCancelled").size)
    ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS)
    assertTrue(host.eventsNamed("onAlertSent").isEmpty())
  }

  @Test
  fun guardModeRunsTheServiceAndComesBackFromItsFlag() {
    host.call("startGuardMode")
    assertEquals(true, host.call("isGuardModeActive"))
    assertTrue(host.until { GuardService.isRunning })
    assertTrue(GuardCore.isGuardLayerOn())
    host.call("stopGuardMode")
    assertFalse(GuardCore.isGuardLayerOn())

    // A new process with the stored flag brings guard mode back.
    val restarted = Host(backend)
    restarted.settings(JsonObject().apply { addProperty("guard.enabled", true) })
    assertEquals(true, restarted.call("isGuardModeActive"))
  }

  @Test
  fun aThrowIsReportedAsVandalismOnce() {
    host.call("startGuardMode")
    // 60 still rows at 5 ms, then 400 ms near weightless at 0.5 m/s², then 30 ms of alternating
    // hard knocks, then 2 s still.
    val fall = still(300, 5) + samples(400, 5) { Triple(0.0, 0.0, 0.5) } +
      samples(30, 5) { t -> if ((t / 5) % 2 == 0L) Triple(60.0, -40.0, 30.0) else Triple(-50.0, 45.0, -20.0) } +
      still(2000, 5)
    host.accel(fall)
    // A second throw 100 ms later in sample time must not add a second VANDALISM alert.
    host.accel(still(100, 5) + samples(400, 5) { Triple(0.0, 0.0, 0.5) } +
      samples(30, 5) { t -> if ((t / 5) % 2 == 0L) Triple(60.0, -40.0, 30.0) else Triple(-50.0, 45.0, -20.0) } + still(2000, 5))
    ShadowLooper.idleMainLooper()
    host.runWork()
    assertTrue(host.until { alertTypes().contains("VANDALISM") })
    assertEquals(1, alertTypes().count { it == "VANDALISM" })
  }

  @Test
  fun aShortThrowAfterASwingIsReportedAsVandalism() {
    host.call("startGuardMode")
    // A 2 g swing, an 80 ms release, two hard knocks 25 ms apart, then stillness.
    host.accel(still(300, 5) + samples(100, 5) { Triple(0.0, 0.0, 19.62) } + samples(80, 5) { Triple(0.0, 0.0, 0.5) } +
      samples(30, 5) { t -> when (t) { 0L -> Triple(78.5, 0.0, 0.0); 25L -> Triple(0.0, 0.0, 49.0); else -> Triple(0.0, 0.0, 9.81) } } +
      still(2000, 5))
    ShadowLooper.idleMainLooper()
    host.runWork()
    assertTrue(host.until { alertTypes().contains("VANDALISM") })
  }

  @Test
  fun devicePresenceReportsSimChangesAndThePositionWithConsent() {
    host.settings(JsonObject().apply {
      addProperty("inventory.enabled", true)
      addProperty("device.number", "D-7")
    })
    // The card is already present when presence starts. With nothing stored, SimCardMonitor takes
    // it as the reference and reports only the removal and the reinsertion.
    host.sim(0, true)
    host.call("startDevicePresence")
    host.sim(0, false)
    host.sim(0, true)
    host.runWork()
    // Both alerts share a priority and are ordered by the server-calibrated clock, which the stand-in's
    // time samples may move back by a few milliseconds between them.
    assertTrue(host.until { alertTypes().sorted() == listOf("SIM_CARD_INSERTED", "SIM_CARD_REMOVED") })

    host.gps(30.5, 50.5, 4f)
    host.network(false)
    // Reconnecting leads to the position report, which carries the point given above.
    host.network(true)
    assertTrue(host.until { backend.device("D-7") != null })
    assertEquals(30.5, backend.device("D-7")!!.get("longitude").asDouble, 1e-9)

    host.settings(JsonObject().apply { addProperty("inventory.enabled", false); addProperty("device.number", "D-8") })
    host.network(false)
    host.network(true)
    host.waitFor(500)
    // With inventory off, no report arrives for the new number, even after a reconnect and 500 ms.
    assertNull(backend.device("D-8"))
    host.call("stopDevicePresence")
  }

  @Test
  fun bootStartsTheServiceFromTheStoredFlags() {
    host.settings(JsonObject().apply { addProperty("device.background.enabled", true) })
    host.boot()
    assertTrue(host.until { GuardService.isRunning && GuardCore.isPresenceLayerOn() })
    // The watchdog is unique work named guard_service_watchdog, enqueued exactly once.
    val watchdog = WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("guard_service_watchdog").get()
    assertEquals(WorkInfo.State.ENQUEUED, watchdog.single().state)
  }

  @Test
  fun backgroundSyncRunsTheWorkerUnlessAForegroundSyncHoldsTheLock() {
    host.call("enableBackgroundSync", true)
    host.network(false)
    host.call("addComment", "p2", "v2", "from the worker")
    // A current sync_lock_timestamp makes the worker skip, so the comment stays unsent.
    MMKV.defaultMMKV().encode("sync_lock_timestamp", System.currentTimeMillis())
    host.runWork()
    host.waitFor(500)
    assertEquals(0, section("p2", "comments"))
    // Zeroing the lock lets the next run deliver the comment.
    MMKV.defaultMMKV().encode("sync_lock_timestamp", 0L)
    host.runWork()
    assertTrue(host.until { section("p2", "comments") == 1 })
    host.call("enableBackgroundSync", false)
  }

  @Test
  fun batteryOptimisationIsAskedOnlyWhileOn() {
    assertEquals(false, host.call("isIgnoringBatteryOptimizations"))
    host.call("requestIgnoreBatteryOptimizations")
    // While optimisation is on, the request opens the system screen for it.
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(host.app).nextStartedActivity.action)
    shadowOf(host.app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(host.app.packageName, true)
    assertEquals(true, host.call("isIgnoringBatteryOptimizations"))
    host.call("requestIgnoreBatteryOptimizations")
    // Once the app is ignored, the same request starts no activity.
    assertNull(shadowOf(host.app).nextStartedActivity)
  }
}
