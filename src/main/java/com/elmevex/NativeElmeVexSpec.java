package com.elmevex;

import E4.a_2;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

/**
 * Base class for the module. Subclasses implement every abstract method below; the annotations
 * expose them to JavaScript.
 */
public abstract class NativeElmeVexSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * JavaScript finds the module under this name, so renaming it breaks the lookup.
   */
  public static final String NAME = "ElmeVex";

  public NativeElmeVexSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  @a_2
  abstract public void startPatrolMode(String patrolId);

  @ReactMethod
  @a_2
  abstract public void stopPatrolMode();

  @ReactMethod
  @a_2
  abstract public void clearPatrol(String patrolId);

  /**
   * Blocking synchronous methods run on the JS thread and stall it until they return, so
   * implementations should stay quick. Counts come back as double because JS numbers are doubles.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  @a_2
  abstract public double getPatrolPendingCount(String patrolId);

  @ReactMethod(isBlockingSynchronousMethod = true)
  @a_2
  abstract public String getActivePatrolId();

  /**
   * Promise methods report their result asynchronously. Each call must resolve or reject its
   * promise exactly once.
   */
  @ReactMethod
  @a_2
  abstract public void visitCheckpoint(
    String patrolId,
    String checkpointId,
    String resultType,
    String resultValue,
    String notes,
    Promise promise
  );

  @ReactMethod
  @a_2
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
   * Returns its map synchronously to the caller.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  @a_2
  abstract public WritableMap checkForOtherEmployeeData(String employeeId);

  @ReactMethod(isBlockingSynchronousMethod = true)
  @a_2
  abstract public WritableMap purgeOtherEmployeeData(String employeeId);

  @ReactMethod
  @a_2
  abstract public void syncPatrol(
    String patrolId,
    Promise promise
  );

  /**
   * These two methods are called by NativeEventEmitter on the JS side. They must exist even if
   * empty, or subscribing fails.
   */
  @ReactMethod
  @a_2
  abstract public void addListener(String eventName);

  /**
   * The count arrives as a double because JS numbers are doubles.
   */
  @ReactMethod
  @a_2
  abstract public void removeListeners(double count);

  @ReactMethod(isBlockingSynchronousMethod = true)
  @a_2
  abstract public boolean isGpsTracking();

  @ReactMethod(isBlockingSynchronousMethod = true)
  @a_2
  abstract public boolean startGpsTracking(String patrolId);

  @ReactMethod
  @a_2
  abstract public void stopGpsTracking();

  @ReactMethod(isBlockingSynchronousMethod = true)
  @a_2
  abstract public double getGpsBufferSize();

  @ReactMethod
  @a_2
  abstract public void flushGpsBufferNow(Promise promise);

  @ReactMethod
  @a_2
  abstract public void setCurrentEmployeeId(String employeeId);

  @ReactMethod
  @a_2
  abstract public void clearCurrentEmployeeId();

  @ReactMethod
  @a_2
  abstract public void startDevicePresence();

  @ReactMethod
  @a_2
  abstract public void stopDevicePresence();

  @ReactMethod
  @a_2
  abstract public void clearAllData();

  @ReactMethod
  @a_2
  abstract public void invalidateSession();

  @ReactMethod(isBlockingSynchronousMethod = true)
  @a_2
  abstract public boolean isOnline();

  @ReactMethod(isBlockingSynchronousMethod = true)
  @a_2
  abstract public boolean isSyncing();

  @ReactMethod
  @a_2
  abstract public void enableBackgroundSync(boolean enabled);

  @ReactMethod
  @a_2
  abstract public void triggerSync();

  @ReactMethod
  @a_2
  abstract public void requestIgnoreBatteryOptimizations();

  @ReactMethod(isBlockingSynchronousMethod = true)
  @a_2
  abstract public boolean isIgnoringBatteryOptimizations();

  @ReactMethod
  @a_2
  abstract public void startGuardMode();

  @ReactMethod
  @a_2
  abstract public void stopGuardMode();

  @ReactMethod(isBlockingSynchronousMethod = true)
  @a_2
  abstract public boolean isGuardModeActive();

  @ReactMethod
  @a_2
  abstract public void startShakeDetection();

  @ReactMethod
  @a_2
  abstract public void stopShakeDetection();

  @ReactMethod(isBlockingSynchronousMethod = true)
  @a_2
  abstract public boolean isShakeDetectionActive();

  @ReactMethod(isBlockingSynchronousMethod = true)
  @a_2
  abstract public boolean cancelOperation(String operationId);

  /**
   * numericValue is a double, while the reading and value fields are strings.
   */
  @ReactMethod
  @a_2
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
  @a_2
  abstract public void addComment(
    String patrolId,
    String type,
    String content,
    Promise promise
  );

  /**
   * isTypeLabor arrives as a String, not a boolean, so implementations must parse it.
   */
  @ReactMethod
  @a_2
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
  @a_2
  abstract public double clearCompletedMediaUploads();

  @ReactMethod(isBlockingSynchronousMethod = true)
  @a_2
  abstract public double retryAllFailed(String filter);

  @ReactMethod
  @a_2
  abstract public void checkConnectivity(Promise promise);

  @ReactMethod(isBlockingSynchronousMethod = true)
  @a_2
  abstract public WritableMap getQueueStats();

  @ReactMethod(isBlockingSynchronousMethod = true)
  @a_2
  abstract public boolean retryMediaUpload(String id);

  @ReactMethod(isBlockingSynchronousMethod = true)
  @a_2
  abstract public boolean cancelMediaUpload(String id);

  @ReactMethod(isBlockingSynchronousMethod = true)
  @a_2
  abstract public String getMediaUploadStatus(String id);

  @ReactMethod(isBlockingSynchronousMethod = true)
  @a_2
  abstract public String getMediaQueue();

  /**
   * isCheckIn and fileSize arrive as strings and need parsing. This method blocks the JS thread
   * until it returns.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  @a_2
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
  @a_2
  abstract public void processMediaQueue();

  @ReactMethod
  @a_2
  abstract public void resetSessionState();
}
