// Stand-in for React Native's JavaOnlyArray: an array backed by a Java list, as JS hands it over
// (numbers as doubles); a null entry reads back as null.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JavaOnlyArray implements WritableArray {
  private final List<Object> backingList;

  public static JavaOnlyArray of(Object... values) {
    return new JavaOnlyArray(Arrays.asList(values));
  }

  public JavaOnlyArray() {
    backingList = new ArrayList<>();
  }

  private JavaOnlyArray(List<Object> values) {
    backingList = new ArrayList<>(values);
  }

  @Override
  public int size() {
    return backingList.size();
  }

  @Override
  public int getInt(int index) {
    return ((Number) backingList.get(index)).intValue();
  }

  @Override
  public @Nullable ReadableArray getArray(int index) {
    return (ReadableArray) backingList.get(index);
  }

  @Override
  public @Nullable ReadableMap getMap(int index) {
    return (ReadableMap) backingList.get(index);
  }

  @Override
  public void pushInt(int value) {
    backingList.add((double) value);
  }

  @Override
  public void pushMap(@Nullable ReadableMap map) {
    backingList.add(map);
  }

  @Override
  public String toString() {
    return backingList.toString();
  }
}
