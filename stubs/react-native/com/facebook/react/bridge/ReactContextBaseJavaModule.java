// Stand-in for React Native's ReactContextBaseJavaModule: a native module bound to the app's context.
package com.facebook.react.bridge;

import android.app.Activity;
import androidx.annotation.Nullable;
import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  private final ReactApplicationContext reactContext;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    this.reactContext = reactContext;
  }

  public @Nullable Map<String, Object> getConstants() {
    return null;
  }

  /**
   * Unlike React Native's, returns null rather than throwing when no context.
   */
  protected final ReactApplicationContext getReactApplicationContext() {
    return reactContext;
  }

  protected final @Nullable Activity getCurrentActivity() {
    return reactContext.getCurrentActivity();
  }
}
