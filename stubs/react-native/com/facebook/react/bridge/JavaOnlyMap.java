// Stand-in for React Native's JavaOnlyMap: a map backed by a Java map, as JS hands it over (numbers
// as doubles); a null entry reads back as null.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;
import java.util.HashMap;
import java.util.Map;

public class JavaOnlyMap implements WritableMap {
  private final Map<String, Object> backingMap = new HashMap<>();

  /** Keys and values in turn. */
  public static JavaOnlyMap of(Object... keysAndValues) {
    JavaOnlyMap map = new JavaOnlyMap();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.backingMap.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  @Override
  public @Nullable String getString(String name) {
    return (String) backingMap.get(name);
  }

  @Override
  public int getInt(String name) {
    return ((Number) backingMap.get(name)).intValue();
  }

  @Override
  public @Nullable ReadableArray getArray(String name) {
    return (ReadableArray) backingMap.get(name);
  }

  @Override
  public void putString(String key, @Nullable String value) {
    backingMap.put(key, value);
  }

  @Override
  public void putInt(String key, int value) {
    backingMap.put(key, (double) value);
  }

  @Override
  public void putDouble(String key, double value) {
    backingMap.put(key, value);
  }

  @Override
  public void putArray(String key, @Nullable ReadableArray value) {
    backingMap.put(key, value);
  }

  @Override
  public String toString() {
    return backingMap.toString();
  }
}
