// Stand-in for React Native's Arguments: makes Java-backed arrays and maps.
package com.facebook.react.bridge;

public class Arguments {
  public static WritableArray createArray() {
    return new JavaOnlyArray();
  }

  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }
}
