package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/**
 * Stand-in for Tencent's MMKV key-value store, whose native core can't load on the JVM. Each MMKV
 * id is one Android SharedPreferences file ("mmkv.&lt;id&gt;"), so values written through one
 * instance are seen by every instance of the same id. Only the members this project calls.
 */
public class MMKV {
  public static final int MULTI_PROCESS_MODE = 2;

  private static final String DEFAULT_ID = "mmkv.default";

  private static Context appContext;

  private final String mmapID;

  private MMKV(String mmapID) {
    this.mmapID = mmapID;
  }

  /** Must be called before any instance is opened; returns the storage root. */
  public static String initialize(Context context) {
    appContext = context.getApplicationContext();
    return appContext.getFilesDir().getAbsolutePath() + "/mmkv";
  }

  /**
   * The mode is ignored: every instance is a private SharedPreferences file of this process, so
   * MULTI_PROCESS_MODE gives none of the cross-process sharing the real MMKV gives.
   */
  public static MMKV mmkvWithID(String mmapID, int mode) {
    checkInitialized();
    return new MMKV(mmapID);
  }

  public static MMKV defaultMMKV() {
    checkInitialized();
    return new MMKV(DEFAULT_ID);
  }

  private static void checkInitialized() {
    if (appContext == null) {
      throw new IllegalStateException("You should Call MMKV.initialize() first.");
    }
  }

  /** The store is looked up on each call, so an instance always reads the current file. */
  private SharedPreferences prefs() {
    checkInitialized();
    return appContext.getSharedPreferences("mmkv." + mmapID, Context.MODE_PRIVATE);
  }

  public boolean encode(String key, String value) {
    prefs().edit().putString(key, value).apply();
    return true;
  }

  public boolean encode(String key, boolean value) {
    prefs().edit().putBoolean(key, value).apply();
    return true;
  }

  public boolean encode(String key, long value) {
    prefs().edit().putLong(key, value).apply();
    return true;
  }

  public boolean encode(String key, double value) {
    // SharedPreferences has no double: its bits are kept in a long.
    prefs().edit().putLong(key, Double.doubleToRawLongBits(value)).apply();
    return true;
  }

  public String decodeString(String key) {
    return decodeString(key, null);
  }

  public String decodeString(String key, String defaultValue) {
    Object value = prefs().getAll().get(key);
    return value instanceof String ? (String) value : defaultValue;
  }

  public boolean decodeBool(String key, boolean defaultValue) {
    Object value = prefs().getAll().get(key);
    return value instanceof Boolean ? (Boolean) value : defaultValue;
  }

  public long decodeLong(String key, long defaultValue) {
    Object value = prefs().getAll().get(key);
    return value instanceof Number ? ((Number) value).longValue() : defaultValue;
  }

  public double decodeDouble(String key, double defaultValue) {
    Object value = prefs().getAll().get(key);
    return value instanceof Long ? Double.longBitsToDouble((Long) value) : defaultValue;
  }

  public MMKV removeValueForKey(String key) {
    prefs().edit().remove(key).apply();
    return this;
  }

  /** As on the real MMKV, which is also a SharedPreferences editor. */
  public MMKV remove(String key) {
    return removeValueForKey(key);
  }

  public String[] allKeys() {
    Set<String> keys = prefs().getAll().keySet();
    return keys.toArray(new String[0]);
  }
}
