/*
 * A Robolectric shadow that HostTest installs through its @Config, so every Arguments.createMap or
 * createArray call in a test returns a new JavaOnlyMap or JavaOnlyArray. The methods keep
 * Arguments' static signatures so that Robolectric can match them.
 */
package com.elmevex.host;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's maps: Arguments would build native maps through the JS engine's library, which
 * can't load here, so React Native's own Java-only maps stand in for them.
 */
@Implements(Arguments.class)
public class ShadowArguments {
  @Implementation
  protected static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  @Implementation
  protected static WritableArray createArray() {
    return new JavaOnlyArray();
  }
}
