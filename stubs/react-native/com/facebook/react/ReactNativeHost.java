// Stand-in for React Native's ReactNativeHost: at start it makes the one ReactApplicationContext and
// registers the native modules of each package by name, as React Native does (no JS engine).
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import androidx.annotation.Nullable;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import java.util.List;

public abstract class ReactNativeHost {
  private final Application application;
  private @Nullable ReactApplicationContext reactContext;

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  public abstract boolean getUseDeveloperSupport();

  protected abstract List<ReactPackage> getPackages();

  protected String getJSMainModuleName() {
    return "index.android";
  }

  void start(Activity activity) {
    if (reactContext == null) {
      reactContext = new ReactApplicationContext(application);
      reactContext.setCurrentActivity(activity);
      for (ReactPackage reactPackage : getPackages()) {
        for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
          reactContext.addNativeModule(module);
        }
      }
    } else {
      reactContext.setCurrentActivity(activity);
    }
  }

  /** Null until a ReactActivity has started. */
  public @Nullable ReactApplicationContext getCurrentReactContext() {
    return reactContext;
  }
}
