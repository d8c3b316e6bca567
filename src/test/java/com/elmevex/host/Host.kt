/*
 * Plays the Android device and the React Native host under Robolectric. Building a Host resets
 * process-wide state left by the previous one, grants permissions, and installs a test
 * accelerometer, a synchronous WorkManager and MMKV; it then stores the backend's URL and tokens
 * as settings. The module is only created on first use. call finds a @ReactMethod on the spec by
 * name, converts the arguments and waits on a recording Promise, while emits to JavaScript are
 * captured through a proxy into events. Time moves only through step, so tests poll with until or
 * waitFor.
 */
package com.elmevex.host

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.SystemClock
import android.telephony.TelephonyManager
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.elmevex.ElmeVexModule
import com.elmevex.ElmeVexPackage
import com.elmevex.backend.PatrolBackend
import com.elmevex.di.ServiceLocator
import com.elmevex.guard.GuardCore
import com.elmevex.guard.GuardService
import com.elmevex.shake.AccelerometerSource
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The React Native host's part, as the tests and ElmeVexHostExample play it on Robolectric: the
 * device (location, sensors, SIM, network, WorkManager, the system starting services), the
 * settings the JS app keeps in MMKV, and the bridge calling @ReactMethods and receiving events.
 * Each Host is a fresh app process: the process-wide singletons of the last one are dropped.
 */
class Host(val backend: PatrolBackend, grantLocation: Boolean = true) {
  /**
   * The Robolectric application; every system service and shadow is taken from it.
   */
  val app: Application = RuntimeEnvironment.getApplication()
  /**
   * Copy-on-write, so tests can iterate it while emits append to it.
   */
  val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()
  var log: ((String) -> Unit)? = null

  /**
   * getJSModule answers a dynamic proxy of the requested interface. Only emit calls are recorded,
   * as the event name with a payload flattened by plain; a payload that is not a map becomes an
   * empty map, and every call returns null.
   */
  val reactContext = object : ReactApplicationContext(app) {
    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
      Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
        if (method.name == "emit") {
          val payload = plain(args[1]) as? Map<String, Any?> ?: emptyMap()
          events.add(args[0] as String to payload)
          log?.invoke("event ${args[0]} $payload")
        }
        null
      } as T
  }

  /**
   * Created on the first start request and then reused, so later starts go to the same service
   * instance.
   */
  private var guardService: ServiceController<GuardService>? = null
  /**
   * The module this host made, kept so the next host can invalidate it.
   */
  private var created: ElmeVexModule? = null

  init {
    // The reset must run before current is replaced, because it reads current to reach the
    // previous host's module.
    resetProcess()
    current = this
    if (grantLocation) {
      shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION
      )
    }
    // Phone-state and notification permissions are granted even when location is not.
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS)
    shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    // Registers an accelerometer so getDefaultSensor finds one.
    shadowOf(app.getSystemService(SensorManager::class.java))
      .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
    // A synchronous executor runs WorkManager's work on the calling thread, so released work
    // finishes at once.
    WorkManagerTestInitHelper.initializeTestWorkManager(
      app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
    )
    // MMKV must be initialized before settings writes into it.
    MMKV.initialize(app)
    settings(JsonObject().apply {
      addProperty("network.url", backend.baseUrl)
      addProperty("auth.access_token", backend.accessToken)
      addProperty("auth.refresh_token", backend.refreshToken)
    })
  }

  /** What the React Native host does: loads the package and takes its module. */
  val module: ElmeVexModule by lazy {
    (ElmeVexPackage().createNativeModules(reactContext).single() as ElmeVexModule).also { created = it }
  }

  /** Writes settings into the default MMKV the way the JS app keeps them. */
  fun settings(values: JsonObject) {
    val mmkv = MMKV.defaultMMKV()
    for ((key, value) in values.entrySet()) {
      // Each value must be a JSON primitive, since asJsonPrimitive throws on an object or array.
      val primitive = value.asJsonPrimitive
      when {
        primitive.isBoolean -> mmkv.encode(key, primitive.asBoolean)
        // Numbers are stored as Long, so a fraction is cut off: 2.5 would be stored as 2.
        primitive.isNumber -> mmkv.encode(key, primitive.asLong)
        else -> mmkv.encode(key, primitive.asString)
      }
    }
  }

  /** A JS call: the @ReactMethod is found by name and invoked as the bridge does; a Promise is awaited. */
  fun call(name: String, vararg args: Any?): Any? {
    // Looked up on NativeElmeVexSpec, not on the module class; single fails if the name is missing
    // or overloaded.
    val method = com.elmevex.NativeElmeVexSpec::class.java.methods
      .single { it.name == name && it.isAnnotationPresent(ReactMethod::class.java) }
    val types = method.parameterTypes
    // A trailing Promise parameter marks an async method, and the host supplies it instead of
    // args.
    val promise = if (types.lastOrNull() == Promise::class.java) RecordingPromise() else null
    // Only the first args.size parameters are converted. Numbers become Double, booleans pass as
    // Boolean, and any other non-null value is passed as its toString, so call("removeListeners",
    // 3.0) passes 3.0.
    val converted = types.take(args.size).mapIndexed { i, type ->
      val arg = args[i]
      when {
        arg == null -> null
        type == Double::class.javaPrimitiveType -> (arg as Number).toDouble()
        type == Boolean::class.javaPrimitiveType -> arg as Boolean
        else -> arg.toString()
      }
    }
    // The Promise, when present, is appended as the last argument.
    val returned = method.invoke(module, *(converted + listOfNotNull(promise)).toTypedArray())
    if (promise == null) return plain(returned)
    // Async calls are polled for up to 30 s and answer the resolved value or a rejection map; a
    // promise that never settles answers null.
    until(30_000) { promise.done }
    return promise.result
  }

  /** Lets time pass: the main looper advances and background work runs, for [ms] of both clocks. */
  fun waitFor(ms: Long) {
    val end = System.currentTimeMillis() + ms
    // Steps at least once, even for 0 ms. Each step idles the looper 20 ms and sleeps 20 ms, so
    // looper time keeps pace with real time.
    do {
      step()
    } while (System.currentTimeMillis() < end)
  }

  /** Steps until [condition] holds or [timeoutMs] of real time passed; answers the condition. */
  fun until(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    // The condition is checked before any step, so a condition that already holds answers true
    // without moving time; a timeout answers false rather than throwing.
    while (!condition()) {
      if (System.currentTimeMillis() > end) return false
      step()
    }
    return true
  }

  private fun step() {
    // Due main-looper work runs first, then any service start it requested, then background
    // threads get the sleep.
    ShadowLooper.idleMainLooper(STEP_MS, java.util.concurrent.TimeUnit.MILLISECONDS)
    startRequestedServices()
    Thread.sleep(STEP_MS)
  }

  /** The system's part: a service that was asked to start gets its start command. */
  private fun startRequestedServices() {
    while (true) {
      // Drains every pending start request. The first one builds and creates GuardService with its
      // intent, later ones reuse it, and each gets a start command with flags 0 and start id 1.
      val intent = shadowOf(app).nextStartedService ?: return
      val controller = guardService ?: Robolectric.buildService(GuardService::class.java, intent).create()
        .also { guardService = it }
      controller.withIntent(intent).startCommand(0, 1)
    }
  }

  fun gps(longitude: Double, latitude: Double, accuracy: Float) {
    val location = Location(LocationManager.GPS_PROVIDER).apply {
      this.longitude = longitude
      this.latitude = latitude
      this.accuracy = accuracy
      time = System.currentTimeMillis()
      // The fix is stamped with the current wall clock and elapsed-realtime time, then the looper
      // is idled so location listeners receive it.
      elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
    ShadowLooper.idleMainLooper()
  }

  /** Accelerometer samples: time in ms, then x, y, z in m/s². */
  fun accel(samples: List<DoubleArray>) {
    val sensorManager = app.getSystemService(SensorManager::class.java)!!
    val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!!
    val shadow = shadowOf(sensorManager)
    for (sample in samples) {
      // Sample times in ms become nanosecond event timestamps, so 20.0 becomes 20_000_000.
      shadow.sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(sensor)
          .setTimestamp((sample[0] * 1_000_000).toLong())
          .setValues(floatArrayOf(sample[1].toFloat(), sample[2].toFloat(), sample[3].toFloat()))
          .build()
      )
    }
    ShadowLooper.idleMainLooper()
  }

  fun sim(slot: Int, present: Boolean) {
    val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
    // The modem count is made large enough to hold slot and is never below 1, so slot 1 needs two
    // modems.
    telephony.setActiveModemCount(maxOf(slot + 1, 1))
    telephony.setSimState(slot, if (present) TelephonyManager.SIM_STATE_READY else TelephonyManager.SIM_STATE_ABSENT)
    app.sendBroadcast(Intent("android.intent.action.SIM_STATE_CHANGED"))
    ShadowLooper.idleMainLooper()
  }

  fun boot() {
    // Sent to the app's own package, then the looper is idled so the receivers run.
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
    ShadowLooper.idleMainLooper()
  }

  /** Runs the work WorkManager holds, as if its constraints and delays were met. */
  fun runWork() {
    val workManager = WorkManager.getInstance(app)
    val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
    // Collects work by the ListenableWorker tag and by the class-name tags of SyncWorker and
    // GuardWatchdogWorker.
    val infos = workManager.getWorkInfosByTag(androidx.work.ListenableWorker::class.java.name).get() +
      listOf(com.elmevex.SyncWorker::class.java, com.elmevex.guard.GuardWatchdogWorker::class.java)
        .flatMap { workManager.getWorkInfosByTag(it.name).get() }
    // One request can carry several of these tags, so the work is deduplicated by id. Only
    // ENQUEUED work is released: periodic work has its period delay met, and one-off work its
    // initial delay.
    for (info in infos.filter { it.state == WorkInfo.State.ENQUEUED }.distinctBy { it.id }) {
      driver.setAllConstraintsMet(info.id)
      if (info.periodicityInfo != null) driver.setPeriodDelayMet(info.id) else driver.setInitialDelayMet(info.id)
    }
  }

  fun network(online: Boolean) {
    val connectivity = app.getSystemService(ConnectivityManager::class.java)
    val shadow = shadowOf(connectivity)
    // The same network id 1 is used in both directions, so callbacks see one network lost and
    // regained.
    val network = ShadowNetwork.newInstance(1)
    if (online) {
      // Online sets a connected Wi-Fi NetworkInfo as active and tells every registered callback
      // the network is available; offline clears it and reports the loss.
      shadow.setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(
          android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
          android.net.NetworkInfo.State.CONNECTED
        )
      )
      shadow.networkCallbacks.forEach { it.onAvailable(network) }
    } else {
      shadow.setActiveNetworkInfo(null)
      shadow.networkCallbacks.forEach { it.onLost(network) }
    }
  }

  /**
   * Resumes the React context with no activity, the way the host reports returning to the
   * foreground.
   */
  fun resume() = reactContext.onHostResume(null)

  fun pause() = reactContext.onHostPause()

  /**
   * Payloads of the events with that name, in emission order.
   */
  fun eventsNamed(name: String) = events.filter { it.first == name }.map { it.second }

  /**
   * Settles once. result is written before the volatile done, so a reader that sees done also sees
   * the result.
   */
  private class RecordingPromise : Promise {
    @Volatile var done = false
    @Volatile var result: Any? = null

    override fun resolve(value: Any?) {
      result = plain(value)
      done = true
    }

    /**
     * Every reject overload funnels here. The answer is a map of the code and a message, taking
     * the throwable's message where no message is given.
     */
    private fun rejected(code: String?, message: String?) {
      result = mapOf("rejected" to code, "message" to message)
      done = true
    }

    override fun reject(code: String, message: String?) = rejected(code, message)
    override fun reject(code: String, throwable: Throwable?) = rejected(code, throwable?.message)
    override fun reject(code: String, message: String?, throwable: Throwable?) = rejected(code, message)
    override fun reject(throwable: Throwable) = rejected(null, throwable.message)
    override fun reject(throwable: Throwable, userInfo: WritableMap) = rejected(null, throwable.message)
    override fun reject(code: String, userInfo: WritableMap) = rejected(code, null)
    override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = rejected(code, throwable?.message)
    override fun reject(code: String, message: String?, userInfo: WritableMap) = rejected(code, message)
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = rejected(code, message)
    @Deprecated("as in Promise")
    override fun reject(message: String) = rejected(null, message)
  }

  companion object {
    /**
     * Looper advance and sleep per step, in ms.
     */
    private const val STEP_MS = 20L
    /**
     * The newest host, whose module the next host invalidates.
     */
    private var current: Host? = null

    /** Bridge maps and arrays as plain Kotlin maps and lists, at any depth. */
    fun plain(value: Any?): Any? = when (value) {
      is JavaOnlyMap -> plain(value.toHashMap())
      is JavaOnlyArray -> plain(value.toArrayList())
      is Map<*, *> -> value.mapValues { plain(it.value) }
      is List<*> -> value.map { plain(it) }
      else -> value
    }

    /** A new process: the last host's module is invalidated and the process-wide singletons dropped. */
    private fun resetProcess() {
      // Invalidation and the guard stops run inside runCatching, so a failure left from the
      // previous host does not stop a new one from starting.
      current?.created?.let { runCatching { it.invalidate() } }
      current = null
      runCatching { GuardCore.stopGuardLayer(); GuardCore.stopPresenceLayer() }
      // Private statics of GuardCore and ServiceLocator are reset by reflection to null or false,
      // and the accelerometer stream map is emptied.
      setStatic(GuardCore::class.java, "components", null)
      setStatic(GuardCore::class.java, "trackFacade", null)
      setStatic(GuardCore::class.java, "cachedFix", null)
      setStatic(GuardCore::class.java, "clockCalibrationAsked", false)
      setStatic(ServiceLocator::class.java, "current", null)
      (getStatic(AccelerometerSource::class.java, "streams") as MutableMap<*, *>).clear()
    }

    /**
     * Makes a declared private field accessible; getDeclaredField throws if the name does not
     * exist.
     */
    private fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }

    /**
     * A null receiver, because the field is static.
     */
    private fun getStatic(type: Class<*>, name: String): Any? = field(type, name).get(null)

    /**
     * A null receiver, because the field is static.
     */
    private fun setStatic(type: Class<*>, name: String, value: Any?) = field(type, name).set(null, value)
  }
}
