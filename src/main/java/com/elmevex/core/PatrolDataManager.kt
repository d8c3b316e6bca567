/*
 * Fetches a patrol's details through the HTTP client, caches the raw response body in MMKV and
 * emits PATROL_DATA_CHANGED so listeners reload. Only a body that parses as a JSON object
 * overwrites the cache.
 */
package com.elmevex.core

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import com.elmevex.shared.PatrolHttpClient
import com.elmevex.shared.PatrolSyncConstants

/**
 * Keeps the patrol's details from the backend cached under PatrolKeys.details, where the
 * auto-close and GuardCore's deadline checks read them.
 */
class PatrolDataManager(
  private val mmkv: MMKV,
  private val gson: Gson,
  private val httpClient: PatrolHttpClient,
  private val onEvent: (String, Map<String, Any?>) -> Unit
) {
  companion object {
    private const val TAG = "ElmeVex"
  }

  /** A failed GET, or a body that is no patrol object, keeps the stored details. */
  suspend fun refreshPatrolData(patrolId: String) {
    val result = httpClient.getPatrolData(patrolId)
    val body = result.getOrElse {
      Log.w(TAG, "Could not refresh patrol $patrolId: ${it.message}")
      return
    }
    val details = try {
      // A parse error, a JSON array, or an empty or "null" body all end here as null, which leaves
      // the cache untouched.
      gson.fromJson(body, JsonObject::class.java)
    } catch (e: Exception) {
      null
    }
    if (details == null) {
      Log.w(TAG, "Patrol $patrolId came back without details, keeping the cached ones")
      return
    }
    // The original text is stored, not a re-serialized copy of the parsed object.
    mmkv.encode(PatrolSyncConstants.PatrolKeys.details(patrolId), body)
    Log.d(TAG, "Patrol $patrolId details cached")
    onEvent(PatrolSyncConstants.Events.PATROL_DATA_CHANGED, mapOf("patrolId" to patrolId))
  }
}
