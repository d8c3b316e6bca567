/*
 * Converts a string-keyed Java map of mixed values into a React Native WritableMap, picking the
 * typed put call from each value's runtime class.
 */
package com.elmevex;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.List;
import java.util.Map;

public final class ElmeVexModuleKt {

  static final WritableMap toWritableMap(Map<String, ? extends Object> obj) {
    WritableMap map = Arguments.createMap();
    for (Map.Entry<String, ? extends Object> entry : obj.entrySet()) {
      String k = entry.getKey();
      Object v = entry.getValue();

      // Handle different types
      if (v instanceof String) {
        map.putString(k, (String) v);
      } else if (v instanceof Integer) {
        map.putInt(k, (Integer) v);
      } else if (v instanceof Double) {
        map.putDouble(k, (Double) v);
      } else if (v instanceof Boolean) {
        map.putBoolean(k, (Boolean) v);
      } else if (v instanceof Number) {
        map.putDouble(k, ((Number) v).doubleValue());
      } else if (v instanceof List) {
        WritableArray array = Arguments.createArray();
        // Every list item is stored as a string, so [1, true] becomes ["1", "true"], and null
        // items stay null.
        for (Object item : (List<?>) v) {
          array.pushString(item != null ? item.toString() : null);
        }
        map.putArray(k, array);
      } else if (v == null) {
        map.putNull(k);
      } else {
        // Fallback: convert to string
        map.putString(k, v.toString());
      }
    }
    return map;
  }
}
