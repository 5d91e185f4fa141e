/*
 * Registers BLEDeviceManagerModule with React Native as this package's only native module, with no
 * view managers.
 */
package ch.welbenix.device_manager

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import java.util.Collections

class BLEDeviceManagerModulePackage: ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        // A new module, and so a new BLEActions setup, is created on each call.
        return mutableListOf<NativeModule>(BLEDeviceManagerModule(reactContext))
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> {
        return Collections.emptyList()
    }
}
