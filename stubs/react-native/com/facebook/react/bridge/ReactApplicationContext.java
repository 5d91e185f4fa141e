// Stand-in for React Native's ReactApplicationContext: holds the native modules by name and hands
// each event that a module emits to the listeners that the JS side registered.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import androidx.annotation.Nullable;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReactApplicationContext extends ContextWrapper {
  private final Map<String, NativeModule> nativeModules = new HashMap<>();
  private final List<RCTDeviceEventEmitter> jsListeners = new ArrayList<>();
  private final RCTDeviceEventEmitter emitter =
      (eventName, data) -> {
        for (RCTDeviceEventEmitter listener : new ArrayList<>(jsListeners)) {
          listener.emit(eventName, data);
        }
      };
  private @Nullable Activity currentActivity;

  public ReactApplicationContext(Context base) {
    super(base);
  }

  public @Nullable Activity getCurrentActivity() {
    return currentActivity;
  }

  public void setCurrentActivity(@Nullable Activity activity) {
    currentActivity = activity;
  }

  public void addNativeModule(NativeModule module) {
    nativeModules.put(module.getName(), module);
  }

  /** What JS reads as NativeModules[moduleName]. */
  public @Nullable NativeModule getNativeModule(String moduleName) {
    return nativeModules.get(moduleName);
  }

  /** The JS side's DeviceEventEmitter.addListener, for every event name. */
  public void addJSListener(RCTDeviceEventEmitter listener) {
    jsListeners.add(listener);
  }

  @SuppressWarnings("unchecked")
  public <T> T getJSModule(Class<T> jsInterface) {
    if (jsInterface != RCTDeviceEventEmitter.class) {
      throw new IllegalArgumentException("No JS module " + jsInterface.getName());
    }
    return (T) emitter;
  }
}
