/*
 * Turns each patrol action from the screens into local state plus a queued sync operation, all
 * through record, which turns any failure into a result map and asks for a sync while online.
 * Visits rewrite the stored visits list. Issues, works and sensors append a pending copy to their
 * lists. Comments are only queued. Each step emits its change event before the operation is
 * queued. The entryId returned is the queue's operation id for visits and comments, and the
 * generated tempId for issues, works and sensors.
 */
package com.elmevex.core

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import com.elmevex.shared.PatrolSyncConstants
import com.elmevex.shared.PatrolSyncContract
import com.elmevex.shared.QueueStorage
import com.elmevex.shared.TimeUtils
import java.util.UUID

/**
 * Records each patrol operation in one step: the local state the screens show (visits, pending
 * entries, pending sensors) and the queued operation that SyncEngine sends later.
 * Each call answers with `success`, `entryId` and, on failure, `error`.
 */
class AtomicOperationsManager(
  private val mmkv: MMKV,
  private val queueStorage: QueueStorage,
  private val gson: Gson,
  private val onEvent: (String, Map<String, Any?>) -> Unit,
  private val isOnline: () -> Boolean,
  private val triggerSync: () -> Unit
) {
  companion object {
    private const val TAG = "ElmeVex"
  }

  fun visitCheckpoint(
    patrolId: String,
    checkpointVisitId: String,
    checkpointId: String,
    visitedAt: String,
    endedAt: String?
  ): Map<String, Any?> = record {
    val visit = JsonObject().apply {
      addProperty("checkpointVisitId", checkpointVisitId)
      addProperty("checkpointId", checkpointId)
      addProperty("startedAt", visitedAt)
      if (endedAt != null) addProperty("endedAt", endedAt)
    }
    // The visit replaces an earlier record of the same visit, e.g. its open start.
    val key = PatrolSyncConstants.PatrolKeys.visits(patrolId)
    // The filter keeps only JSON objects whose checkpointVisitId differs, so any element that is
    // not an object is dropped too, and the new visit goes last. E.g. [A open, B] recorded again
    // as A with endedAt becomes [B, A ended].
    val visits = readArray(key)
    val kept = JsonArray().apply {
      visits.filter { it.isJsonObject && it.asJsonObject.get("checkpointVisitId")?.asString != checkpointVisitId }
        .forEach { add(it) }
      add(visit)
    }
    mmkv.encode(key, gson.toJson(kept))
    onEvent(PatrolSyncConstants.Events.VISITS_CHANGED, mapOf("patrolId" to patrolId))
    // Its result, the operation id, is the last expression, so it becomes the entryId of the
    // result map.
    enqueue(PatrolSyncContract.OperationTypes.CHECKPOINT_SCAN, patrolId, visit)
  }

  /**
   * Comments change no local list. Only the queued operation and its queue events carry them,
   * stamped with the moment of recording.
   */
  fun addComment(patrolId: String, checkpointVisitId: String, text: String): Map<String, Any?> = record {
    val payload = JsonObject().apply {
      addProperty("text", text)
      addProperty("checkpointVisitId", checkpointVisitId)
      addProperty("actionAt", TimeUtils.nowIso())
    }
    enqueue(PatrolSyncContract.OperationTypes.ADD_COMMENT, patrolId, payload)
  }

  fun addIssue(
    patrolId: String,
    checkpointVisitId: String,
    checkpointId: String,
    checkpointName: String,
    name: String,
    description: String,
    note: String
  ): Map<String, Any?> = addEntry(
    PatrolSyncContract.OperationTypes.ADD_ISSUE, patrolId, checkpointVisitId, checkpointId, checkpointName, name, description, note
  )

  fun addWork(
    patrolId: String,
    checkpointVisitId: String,
    checkpointId: String,
    checkpointName: String,
    name: String,
    description: String,
    note: String
  ): Map<String, Any?> = addEntry(
    PatrolSyncContract.OperationTypes.ADD_WORK, patrolId, checkpointVisitId, checkpointId, checkpointName, name, description, note
  )

  fun addSensor(
    patrolId: String,
    checkpointVisitId: String,
    checkpointId: String,
    checkpointName: String,
    sensorId: String,
    sensorName: String,
    value: Double,
    measureUnit: String,
    note: String
  ): Map<String, Any?> = record {
    // The same tempId goes into the pending list, the queued payload and the returned entryId, so
    // the screens can match the pending sensor to its operation.
    val tempId = UUID.randomUUID().toString()
    val sensor = JsonObject().apply {
      addProperty("checkpointVisitId", checkpointVisitId)
      addProperty("checkpointId", checkpointId)
      addProperty("checkpointName", checkpointName)
      addProperty("sensorId", sensorId)
      addProperty("sensorName", sensorName)
      addProperty("value", value)
      addProperty("measureUnit", measureUnit)
      addProperty("note", note)
      addProperty("tempId", tempId)
      addProperty("actionAt", TimeUtils.nowIso())
    }
    addPending(PatrolSyncConstants.PatrolKeys.pendingSensors(patrolId), sensor)
    onEvent(PatrolSyncConstants.Events.PENDING_SENSORS_CHANGED, mapOf("patrolId" to patrolId))
    enqueue(PatrolSyncContract.OperationTypes.ADD_SENSOR, patrolId, sensor)
    tempId
  }

  /** Issues and works: a pending entry the screens show until it is synced, and its operation. */
  private fun addEntry(
    type: String,
    patrolId: String,
    checkpointVisitId: String,
    checkpointId: String,
    checkpointName: String,
    name: String,
    description: String,
    note: String
  ): Map<String, Any?> = record {
    val tempId = UUID.randomUUID().toString()
    val entry = JsonObject().apply {
      addProperty("checkpointVisitId", checkpointVisitId)
      addProperty("checkpointId", checkpointId)
      addProperty("checkpointName", checkpointName)
      addProperty("name", name)
      addProperty("description", description)
      addProperty("note", note)
      addProperty("tempId", tempId)
      addProperty("actionAt", TimeUtils.nowIso())
    }
    // The pending copy carries the type, so one list can hold both issues and works. The deep copy
    // keeps "type" out of the payload queued below.
    addPending(PatrolSyncConstants.PatrolKeys.pendingEntries(patrolId), entry.deepCopy().apply {
      addProperty("type", type)
    })
    onEvent(PatrolSyncConstants.Events.PENDING_ENTRIES_CHANGED, mapOf("patrolId" to patrolId))
    enqueue(type, patrolId, entry)
    tempId
  }

  /** Runs one operation; its entry id on success, the exception's message on failure. */
  private fun record(operation: () -> String): Map<String, Any?> = try {
    val entryId = operation()
    // A sync is asked for only after the operation succeeded and only while online. Offline, the
    // queued operation waits for a later sync.
    if (isOnline()) triggerSync()
    mapOf("success" to true, "entryId" to entryId)
  } catch (e: Exception) {
    Log.e(TAG, "Failed to record the operation", e)
    // A failure never throws to the caller. An exception without a message reads "Unknown error".
    mapOf("success" to false, "error" to (e.message ?: "Unknown error"))
  }

  /** Queues the operation and returns its id. */
  private fun enqueue(type: String, patrolId: String, payload: JsonObject): String {
    // Every operation here is queued with the "normal" priority, its payload as JSON text.
    val operationId = queueStorage.enqueueSync(type, patrolId, gson.toJson(payload), "normal")
    onEvent(PatrolSyncConstants.Events.OPERATION_QUEUED, mapOf(
      "operationId" to operationId,
      "type" to type,
      "patrolId" to patrolId
    ))
    onEvent(PatrolSyncConstants.Events.QUEUE_CHANGED, mapOf("patrolId" to patrolId))
    return operationId
  }

  /** Appends a copy of the item, marked pending until SyncEngine marks it synced. */
  private fun addPending(key: String, item: JsonObject) {
    // The copy keeps syncStatus out of the caller's object, which is queued after this as the
    // operation's payload.
    val pending = item.deepCopy().apply { addProperty("syncStatus", "pending") }
    val items = readArray(key).apply { add(pending) }
    mmkv.encode(key, gson.toJson(items))
  }

  /**
   * A key never written gives an empty array. Text that is not a JSON array throws, and record
   * turns that into a failed result.
   */
  private fun readArray(key: String): JsonArray =
    mmkv.decodeString(key)?.let { gson.fromJson(it, JsonArray::class.java) } ?: JsonArray()
}
