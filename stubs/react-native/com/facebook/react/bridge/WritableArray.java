// Stand-in for React Native's WritableArray.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

public interface WritableArray extends ReadableArray {
  void pushInt(int value);

  void pushMap(@Nullable ReadableMap map);
}
