package com.elmevex

import com.elmevex.host.HostTest
import com.elmevex.shared.PatrolSyncConstants.PatrolKeys
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** Jobs 12, 18 and 19: tokens and session, connectivity, employees, media uploads. */
class SessionAndMediaTest : HostTest() {
  /**
   * The default MMKV, where the tests read the auth tokens.
   */
  private val defaults get() = MMKV.defaultMMKV()

  private fun photo(name: String, bytes: Int = 2048) =
    "file://" + File(host.app.cacheDir, name).apply { writeBytes(ByteArray(bytes) { it.toByte() }) }.absolutePath

  @Test
  fun aRefusedTokenIsRefreshedAndTheRequestRetried() {
    // The backend now expects a different access token, so the stored one is refused and has to be
    // refreshed.
    backend.accessToken = "rotated"
    host.call("addComment", "p2", "v2", "after rotation")
    assertTrue(host.until { section("p2", "comments") == 1 })
    assertEquals(backend.accessToken, defaults.decodeString("auth.access_token"))
    // After the refresh, both tokens the backend holds are stored under the auth keys.
    assertEquals(backend.refreshToken, defaults.decodeString("auth.refresh_token"))
  }

  @Test
  fun aRefusedRefreshTokenExpiresTheSessionOnce() {
    backend.accessToken = "rotated"
    // The refresh token no longer matches either, so the refresh is refused too.
    backend.refreshToken = "someone-else"
    host.call("addComment", "p2", "v2", "refused")
    assertTrue(host.until { host.eventsNamed("onSessionExpired").isNotEmpty() })
    host.call("triggerSync")
    host.waitFor(1500)
    // A further sync after expiry does not raise the event a second time.
    assertEquals(1, host.eventsNamed("onSessionExpired").size)
    assertEquals(0, section("p2", "comments"))
    // The comment never reaches the server and stays queued for p2.
    assertEquals(1.0, host.call("getPatrolPendingCount", "p2"))
  }

  @Test
  fun checkConnectivityAsksTheBackend() {
    assertEquals(true, host.call("checkConnectivity"))
    backend.stop()
    // checkConnectivity asks the backend, so stopping it turns the answer to false. isOnline then
    // also reads false, and exactly one offline change is emitted.
    assertEquals(false, host.call("checkConnectivity"))
    assertEquals(false, host.call("isOnline"))
    assertEquals(listOf(false), host.eventsNamed("onConnectivityChange").map { it["isOnline"] })
  }

  @Test
  fun anotherEmployeesWorkIsCountedAndPurged() {
    host.network(false)
    host.call("setCurrentEmployeeId", "emp-A")
    host.call("addComment", "p2", "v2", "by A")
    val uploadId = host.call("queueMediaUpload", photo("a.jpg"), "photo", "p2", "org", "grp", "c3", "v2", "Door") as String
    // The upload is tagged with the employee who was set when it was queued.
    assertTrue((host.call("getMediaUploadStatus", uploadId) as String).contains("\"employeeId\":\"emp-A\""))
    host.call("setCurrentEmployeeId", "emp-B")
    val found = host.call("checkForOtherEmployeeData", "emp-B") as Map<*, *>
    assertEquals(1.0, found["operations"])
    assertEquals(1.0, found["mediaUploads"])
    // One operation and one upload by emp-A are found while emp-B is current.
    assertEquals(true, found["hasMismatch"])
    assertEquals(1.0, (host.call("purgeOtherEmployeeData", "emp-B") as Map<*, *>)["operations"])
    assertEquals(false, (host.call("checkForOtherEmployeeData", "emp-B") as Map<*, *>)["hasMismatch"])
    // After the purge no mismatch remains, and the media queue reads as an empty JSON array.
    assertEquals("[]", host.call("getMediaQueue"))
  }

  @Test
  fun invalidateSessionDropsTokensAndClearAllDataKeepsUnsyncedWork() {
    host.call("startPatrolMode", "p2")
    assertTrue(host.until { MMKV.mmkvWithID("patrol-sync", MMKV.MULTI_PROCESS_MODE).decodeString(PatrolKeys.details("p2")) != null })
    host.network(false)
    host.call("addComment", "p2", "v2", "unsynced")
    // clearAllData drops the active patrol and the cached details, but the unsynced comment still
    // counts as pending.
    host.call("clearAllData")
    assertNull(host.call("getActivePatrolId"))
    assertNull(MMKV.mmkvWithID("patrol-sync", MMKV.MULTI_PROCESS_MODE).decodeString(PatrolKeys.details("p2")))
    assertEquals(1.0, host.call("getPatrolPendingCount", "p2"))
    host.call("invalidateSession")
    // invalidateSession removes the stored access token.
    assertNull(defaults.decodeString("auth.access_token"))
  }

  @Test
  fun aPhotoIsUploadedAttachedAndCompleted() {
    host.call("startPatrolMode", "p1")
    val uploadId = host.call("queueMediaUpload", photo("p.jpg"), "photo", "p1", "org", "grp", "c1", "v1", "Gate") as String
    host.call("processMediaQueue")
    assertTrue(host.until { (host.call("getMediaUploadStatus", uploadId) as String).contains("\"status\":\"completed\"") })
    assertTrue(host.until { host.eventsNamed("onMediaUploadComplete").isNotEmpty() })
    assertEquals(uploadId, host.eventsNamed("onMediaUploadComplete").single()["uploadId"])
    val attached = backend.patrol("p1")!!.getAsJsonArray("files")[0].asJsonObject
    assertEquals("v1", attached.get("checkpointVisitId").asString)
    // At least one progress event must report exactly 70.
    assertTrue(host.eventsNamed("onMediaUploadProgress").any { it["progress"] == 70.0 })
    assertEquals(1.0, host.call("clearCompletedMediaUploads"))
    // Clearing reports one completed upload removed, after which its status is null.
    assertNull(host.call("getMediaUploadStatus", uploadId))
  }

  @Test
  fun theEleventhFileOfAVisitIsRefused() {
    repeat(10) { assertNotNull(host.call("queueMediaUpload", photo("f$it.jpg"), "photo", "p2", "o", "g", "c3", "v2", "Door")) }
    // Ten uploads for one visit are accepted, and the eleventh answers null.
    assertNull(host.call("queueMediaUpload", photo("f10.jpg"), "photo", "p2", "o", "g", "c3", "v2", "Door"))
  }

  @Test
  fun aMissingFileIsDroppedAsPermanent() {
    val uploadId = host.call("queueMediaUpload", "file:///nowhere/x.jpg", "photo", "p2", "o", "g", "c3", "v2", "Door") as String
    host.call("processMediaQueue")
    assertTrue(host.until { host.eventsNamed("onMediaUploadFailed").isNotEmpty() })
    assertEquals(true, host.eventsNamed("onMediaUploadFailed").single()["permanent"])
    // There is no file at the path, so the failure is permanent and the entry is removed from the
    // queue.
    assertNull(host.call("getMediaUploadStatus", uploadId))
  }

  @Test
  fun cancelAndRetryChangeOnlyWhatTheyMayChange() {
    host.network(false)
    val queued = host.call("queueMediaUpload", photo("c.jpg"), "photo", "p2", "o", "g", "c3", "v2", "Door") as String
    // A queued entry is not failed, so retry refuses it.
    assertFalse(host.call("retryMediaUpload", queued) as Boolean)
    assertTrue(host.call("cancelMediaUpload", queued) as Boolean)
    assertNull(host.call("getMediaUploadStatus", queued))
    // An entry stored as failed goes back to the queue and is uploaded.
    val failed = host.call("queueMediaUpload", photo("r.jpg"), "photo", "p2", "o", "g", "c3", "v2", "Door") as String
    val store = MMKV.mmkvWithID("patrol-sync", MMKV.MULTI_PROCESS_MODE)
    // Rewrites the stored media queue with QUEUED replaced by FAILED, so every entry in it now
    // reads as failed.
    store.encode("media_upload_queue", store.decodeString("media_upload_queue")!!.replace("\"QUEUED\"", "\"FAILED\""))
    host.network(true)
    assertTrue(host.call("retryMediaUpload", failed) as Boolean)
    assertTrue(host.until { host.eventsNamed("onMediaUploadComplete").isNotEmpty() })
    // The retried entry is uploaded and attached, giving p2 one file.
    assertEquals(1, section("p2", "files"))
  }
}
