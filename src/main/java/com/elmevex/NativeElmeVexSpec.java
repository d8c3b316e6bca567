/*
 * Declares the JavaScript-facing contract of the ElmeVex native module: a concrete subclass
 * supplies each operation, while this base registers the module under the name ElmeVex and marks
 * each abstract method for the React Native bridge. Methods flagged isBlockingSynchronousMethod
 * return their value straight to the JS caller and block it until they finish. The rest run
 * asynchronously and either return nothing or settle a Promise. The operations cover patrol
 * recording, GPS tracking, sync and media-upload queues, and per-employee data housekeeping.
 */
package com.elmevex;

import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeElmeVexSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * JavaScript must request the module by this exact string, and getName returns it for
   * registration.
   */
  public static final String NAME = "ElmeVex";

  public NativeElmeVexSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Each abstract method carries this pair: ReactMethod exposes it to JavaScript, and DoNotStrip
   * stops code shrinkers from deleting or renaming it, since no Java code in view calls it.
   */
  @ReactMethod
  @DoNotStrip
  abstract public void startPatrolMode(String patrolId);

  @ReactMethod
  @DoNotStrip
  abstract public void stopPatrolMode();

  @ReactMethod
  @DoNotStrip
  abstract public void clearPatrol(String patrolId);

  /**
   * Synchronous call, so JS waits until the count comes back; it is typed double because the
   * bridge carries every JS number as a double.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  @DoNotStrip
  abstract public double getPatrolPendingCount(String patrolId);

  @ReactMethod(isBlockingSynchronousMethod = true)
  @DoNotStrip
  abstract public String getActivePatrolId();

  /**
   * Asynchronous: the bridge requires the Promise as the last parameter, and JS sees the outcome
   * only when the implementation resolves or rejects it.
   */
  @ReactMethod
  @DoNotStrip
  abstract public void visitCheckpoint(
    String patrolId,
    String checkpointId,
    String resultType,
    String resultValue,
    String notes,
    Promise promise
  );

  @ReactMethod
  @DoNotStrip
  abstract public void addIssue(
    String patrolId,
    String checkpointId,
    String category,
    String title,
    String description,
    String priority,
    String mediaUri,
    Promise promise
  );

  /**
   * The returned WritableMap reaches JS as a plain object; toWritableMap in ElmeVexModuleKt builds
   * such a map from a Java Map.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  @DoNotStrip
  abstract public WritableMap checkForOtherEmployeeData(String employeeId);

  @ReactMethod(isBlockingSynchronousMethod = true)
  @DoNotStrip
  abstract public WritableMap purgeOtherEmployeeData(String employeeId);

  @ReactMethod
  @DoNotStrip
  abstract public void syncPatrol(
    String patrolId,
    Promise promise
  );

  /**
   * addListener and removeListeners are the pair NativeEventEmitter calls when JS subscribes and
   * unsubscribes; removeListeners receives, as a double, how many listeners went away.
   */
  @ReactMethod
  @DoNotStrip
  abstract public void addListener(String eventName);

  @ReactMethod
  @DoNotStrip
  abstract public void removeListeners(double count);

  @ReactMethod(isBlockingSynchronousMethod = true)
  @DoNotStrip
  abstract public boolean isGpsTracking();

  @ReactMethod(isBlockingSynchronousMethod = true)
  @DoNotStrip
  abstract public boolean startGpsTracking(String patrolId);

  @ReactMethod
  @DoNotStrip
  abstract public void stopGpsTracking();

  @ReactMethod(isBlockingSynchronousMethod = true)
  @DoNotStrip
  abstract public double getGpsBufferSize();

  @ReactMethod
  @DoNotStrip
  abstract public void flushGpsBufferNow(Promise promise);

  @ReactMethod
  @DoNotStrip
  abstract public void setCurrentEmployeeId(String employeeId);

  @ReactMethod
  @DoNotStrip
  abstract public void clearCurrentEmployeeId();

  @ReactMethod
  @DoNotStrip
  abstract public void startDevicePresence();

  @ReactMethod
  @DoNotStrip
  abstract public void stopDevicePresence();

  @ReactMethod
  @DoNotStrip
  abstract public void clearAllData();

  @ReactMethod
  @DoNotStrip
  abstract public void invalidateSession();

  @ReactMethod(isBlockingSynchronousMethod = true)
  @DoNotStrip
  abstract public boolean isOnline();

  @ReactMethod(isBlockingSynchronousMethod = true)
  @DoNotStrip
  abstract public boolean isSyncing();

  @ReactMethod
  @DoNotStrip
  abstract public void enableBackgroundSync(boolean enabled);

  @ReactMethod
  @DoNotStrip
  abstract public void triggerSync();

  @ReactMethod
  @DoNotStrip
  abstract public void requestIgnoreBatteryOptimizations();

  @ReactMethod(isBlockingSynchronousMethod = true)
  @DoNotStrip
  abstract public boolean isIgnoringBatteryOptimizations();

  @ReactMethod
  @DoNotStrip
  abstract public void startGuardMode();

  @ReactMethod
  @DoNotStrip
  abstract public void stopGuardMode();

  @ReactMethod(isBlockingSynchronousMethod = true)
  @DoNotStrip
  abstract public boolean isGuardModeActive();

  @ReactMethod
  @DoNotStrip
  abstract public void startShakeDetection();

  @ReactMethod
  @DoNotStrip
  abstract public void stopShakeDetection();

  @ReactMethod(isBlockingSynchronousMethod = true)
  @DoNotStrip
  abstract public boolean isShakeDetectionActive();

  @ReactMethod(isBlockingSynchronousMethod = true)
  @DoNotStrip
  abstract public boolean cancelOperation(String operationId);

  /**
   * numericValue is passed as a double, while value and reading stay strings, so callers supply
   * both forms separately.
   */
  @ReactMethod
  @DoNotStrip
  abstract public void addSensor(
    String patrolId,
    String name,
    String type,
    String value,
    String unit,
    String reading,
    double numericValue,
    String notes,
    String mediaUri,
    Promise promise
  );

  @ReactMethod
  @DoNotStrip
  abstract public void addComment(
    String patrolId,
    String type,
    String content,
    Promise promise
  );

  /**
   * isTypeLabor arrives as a String, not a boolean, so the implementation decides how to read it.
   */
  @ReactMethod
  @DoNotStrip
  abstract public void addWork(
    String patrolId,
    String type,
    String checkpointId,
    String isTypeLabor,
    String todo,
    String notes,
    String mediaUri,
    Promise promise
  );

  @ReactMethod(isBlockingSynchronousMethod = true)
  @DoNotStrip
  abstract public double clearCompletedMediaUploads();

  @ReactMethod(isBlockingSynchronousMethod = true)
  @DoNotStrip
  abstract public double retryAllFailed(String filter);

  @ReactMethod
  @DoNotStrip
  abstract public void checkConnectivity(Promise promise);

  @ReactMethod(isBlockingSynchronousMethod = true)
  @DoNotStrip
  abstract public WritableMap getQueueStats();

  @ReactMethod(isBlockingSynchronousMethod = true)
  @DoNotStrip
  abstract public boolean retryMediaUpload(String id);

  @ReactMethod(isBlockingSynchronousMethod = true)
  @DoNotStrip
  abstract public boolean cancelMediaUpload(String id);

  @ReactMethod(isBlockingSynchronousMethod = true)
  @DoNotStrip
  abstract public String getMediaUploadStatus(String id);

  /**
   * Returns the whole queue as one String, unlike getQueueStats, which returns a structured map.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  @DoNotStrip
  abstract public String getMediaQueue();

  /**
   * Runs synchronously and returns a String to JS; isCheckIn and fileSize are strings too, not a
   * boolean and a number.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  @DoNotStrip
  abstract public String queueMediaUpload(
    String patrolId,
    String checkpointId,
    String isCheckIn,
    String filePath,
    String fileName,
    String mimeType,
    String fileSize,
    String type
  );

  @ReactMethod
  @DoNotStrip
  abstract public void processMediaQueue();

  @ReactMethod
  @DoNotStrip
  abstract public void resetSessionState();
}
