/*
 * Edits the per-patrol pending-entry and pending-sensor lists, which are kept in MMKV as JSON
 * arrays of objects identified by a "tempId" field. Each method reads the whole array, changes it
 * in memory as a Gson JsonArray, and writes the whole array back under the same key. Any exception
 * is logged and not rethrown, so callers get no signal of failure.
 */
package com.elmevex.shared

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.tencent.mmkv.MMKV

/**
 * Keeps no state besides the injected MMKV and Gson, so every call rereads storage.
 */
internal class PendingEntriesStorage(
  private val mmkv: MMKV,
  private val gson: Gson
) {
  companion object {
    private const val TAG = "ElmeVex"
  }

  fun removePendingEntry(patrolId: String, tempId: String) {
    try {
      val key = PatrolSyncConstants.PatrolKeys.pendingEntries(patrolId)
      // A missing key counts as an empty array. fromJson returns null for empty input, hence the
      // second fallback.
      val json = mmkv.decodeString(key) ?: "[]"
      val current = gson.fromJson(json, JsonArray::class.java) ?: JsonArray()

      val updated = JsonArray()
      // Keeps every object whose tempId differs, so all duplicates with this tempId go. Non-object
      // elements are dropped, and objects without a tempId compare as null and stay.
      current.forEach { elem ->
        if (elem.isJsonObject) {
          val obj = elem.asJsonObject
          if (obj.get("tempId")?.asString != tempId) {
            updated.add(obj)
          }
        }
      }
      // Writes even when nothing matched. If a tempId is not a primitive, asString throws before
      // this line and storage stays as it was.
      mmkv.encode(key, gson.toJson(updated))
      Log.d(TAG, "Removed pending entry: patrolId=$patrolId, tempId=$tempId")
    } catch (e: Exception) {
      Log.e(TAG, "Failed to remove pending entry", e)
    }
  }

  fun removePendingSensor(patrolId: String, tempId: String) {
    try {
      val key = PatrolSyncConstants.PatrolKeys.pendingSensors(patrolId)
      val json = mmkv.decodeString(key) ?: "[]"
      val current = gson.fromJson(json, JsonArray::class.java) ?: JsonArray()

      val updated = JsonArray()
      // Same filter as removePendingEntry, applied to the sensors key.
      current.forEach { elem ->
        if (elem.isJsonObject) {
          val obj = elem.asJsonObject
          if (obj.get("tempId")?.asString != tempId) {
            updated.add(obj)
          }
        }
      }
      mmkv.encode(key, gson.toJson(updated))
      Log.d(TAG, "Removed pending sensor: patrolId=$patrolId, tempId=$tempId")
    } catch (e: Exception) {
      Log.e(TAG, "Failed to remove pending sensor", e)
    }
  }

  fun updatePendingEntryStatus(patrolId: String, tempId: String, status: String, serverId: String?) {
    try {
      val key = PatrolSyncConstants.PatrolKeys.pendingEntries(patrolId)
      val json = mmkv.decodeString(key) ?: "[]"
      val current = gson.fromJson(json, JsonArray::class.java) ?: JsonArray()

      // Only the first matching entry is updated.
      for (elem in current) {
        if (!elem.isJsonObject) continue
        val obj = elem.asJsonObject
        if (obj.get("tempId")?.asString != tempId) continue
        // addProperty overwrites any existing syncStatus. A null serverId leaves an earlier
        // serverId in place.
        obj.addProperty("syncStatus", status)
        if (serverId != null) obj.addProperty("serverId", serverId)
        break
      }
      // The match was changed in place inside current, so current is written back, non-object
      // elements included.
      mmkv.encode(key, gson.toJson(current))
      Log.d(TAG, "Updated pending entry status: tempId=$tempId, status=$status")
    } catch (e: Exception) {
      Log.e(TAG, "Failed to update pending entry status", e)
    }
  }

  fun updatePendingSensorStatus(patrolId: String, tempId: String, status: String, serverId: String?) {
    try {
      val key = PatrolSyncConstants.PatrolKeys.pendingSensors(patrolId)
      val json = mmkv.decodeString(key) ?: "[]"
      val current = gson.fromJson(json, JsonArray::class.java) ?: JsonArray()

      // Only the first matching sensor is updated.
      for (elem in current) {
        if (!elem.isJsonObject) continue
        val obj = elem.asJsonObject
        if (obj.get("tempId")?.asString != tempId) continue
        // Same in-place update as updatePendingEntryStatus, on the sensors key.
        obj.addProperty("syncStatus", status)
        if (serverId != null) obj.addProperty("serverId", serverId)
        break
      }
      mmkv.encode(key, gson.toJson(current))
      Log.d(TAG, "Updated pending sensor status: tempId=$tempId, status=$status")
    } catch (e: Exception) {
      Log.e(TAG, "Failed to update pending sensor status", e)
    }
  }
}
