// Stand-in for React Native's ReadableArray.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

/**
 * Lacks React Native's getDouble, getString, getBoolean, isNull and getType.
 */
public interface ReadableArray {
  int size();

  int getInt(int index);

  @Nullable
  ReadableArray getArray(int index);

  @Nullable
  ReadableMap getMap(int index);
}
