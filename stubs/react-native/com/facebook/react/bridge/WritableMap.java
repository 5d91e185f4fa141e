// Stand-in for React Native's WritableMap.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

/**
 * Lacks React Native's putNull, putBoolean, putMap and merge.
 */
public interface WritableMap extends ReadableMap {
  void putString(String key, @Nullable String value);

  void putInt(String key, int value);

  void putDouble(String key, double value);

  void putArray(String key, @Nullable ReadableArray value);
}
