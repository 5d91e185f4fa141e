// Stand-in for React Native's ReadableMap.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

public interface ReadableMap {
  @Nullable
  String getString(String name);

  int getInt(String name);

  @Nullable
  ReadableArray getArray(String name);
}
