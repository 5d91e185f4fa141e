// Stand-in for React Native's ReactActivity: starts the app's ReactNativeHost (no JS engine, no views).
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public abstract class ReactActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ((ReactApplication) getApplication()).getReactNativeHost().start(this);
    Log.i("ReactNative", "Running main component " + getMainComponentName());
  }

  protected String getMainComponentName() {
    return null;
  }
}
