/*
 * Serves as the Android application that hosts React Native. Its host turns developer support on
 * only in debug builds, hands the bridge one package of native modules and names the JS entry
 * module.
 */
package ch.welbenix.device_manager;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost mReactNativeHost =
      new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
          return BuildConfig.DEBUG;
        }

        @Override
        protected List<ReactPackage> getPackages() {
          // The one package the bridge loads at start; JsSide looks the module up from the
          // bridge's context by its JS name.
          return Arrays.<ReactPackage>asList(new BLEDeviceManagerModulePackage());
        }

        @Override
        protected String getJSMainModuleName() {
          return "index";
        }
      };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }
}
