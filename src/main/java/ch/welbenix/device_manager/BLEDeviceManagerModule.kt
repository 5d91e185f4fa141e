/*
 * Bridges React Native JavaScript calls to a BLEActions instance and reports each result back as
 * an event instead of a return value. Each @ReactMethod converts JS arrays and maps into Kotlin
 * byte arrays or int lists. It then calls the matching BLEActions method with callbacks, and those
 * callbacks turn results into WritableArray or WritableMap payloads for sendEvent. Failures from
 * the operations, and errors reported through Logger, reach JS as the single error event carrying
 * errorType and message. Event names come from EventTypes, whose dictionary is also exported as a
 * constant so JS can subscribe by name.
 */
package ch.welbenix.device_manager

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.welbenix.bledevicemanager.ble.BLEActions
import com.welbenix.bledevicemanager.ble.BLEDevice
import com.welbenix.bledevicemanager.enums.BLEErrorTypes
import com.welbenix.bledevicemanager.util.BLEError
import com.welbenix.bledevicemanager.util.Logger
import java.util.LinkedList

class BLEDeviceManagerModule(reactContext: ReactApplicationContext): ReactContextBaseJavaModule(reactContext) {
    val bleActions: BLEActions

    init {
        // The Logger listener is set before BLEActions is built and initBle runs, so it is already
        // in place during that setup.
        Logger.listenToErrors { error -> sendError(error) }
        bleActions = BLEActions(reactContext)
        bleActions.initBle()
    }

    override fun getName() = "BLEDeviceManager"

    /**
     * JS reads these dictionaries to learn the event names it can listen for and the error types
     * it can receive.
     */
    override fun getConstants(): HashMap<String, Any> = hashMapOf(
        "Events" to EventTypes.casesAsDictionary(),
        "Errors" to BLEErrorTypes.casesAsDictionary())

    @ReactMethod
    fun scanForDevices() {
        // The first callback can fire more than once per scan, and each call emits
        // deviceDiscovered with {devices: [{id, name}]}. The second callback ends the scan: a
        // non-null error becomes an error event, and null means a normal stop.
        bleActions.scanForDevices({ devices ->
                val payload = Arguments.createMap().apply {
                    putArray("devices", devicesToArray(devices))
                }
                sendEvent(EventTypes.deviceDiscovered, payload)
            },
            { error ->
                if (error != null) {
                    sendError(error)
                } else {
                    sendEvent(EventTypes.stoppedScanning, null)
                }
            }
        )
    }

    @ReactMethod
    fun stopScanning() {
        bleActions.stopScanning()
        sendEvent(EventTypes.stoppedScanning, null)
    }

    @ReactMethod
    fun connect(
        deviceId: String,
        passwords: ReadableArray,
        alertData: ReadableMap,
    ) {
        // Each password must itself be a number array, and every number is truncated to a byte, so
        // 300 becomes 44. The first entry that is not an array aborts the call with one connection
        // error, and bleActions.connect is never reached.
        val parsedPasswords = LinkedList<ByteArray>()
        // parse passwords
        for (index in 0 until passwords.size()) {
            val byteArray = passwords.getArray(index)?.let { readableArrayToByteArray(it) }
            if (byteArray == null) {
                sendError(BLEError(BLEErrorTypes.connection, "Passwords are not formated correctly. Expect an number[][]"))
                return
            }
            parsedPasswords.add(byteArray)
        }

        // callback for connection
        val onDidConnect: (UByteArray, BLEError?) -> Unit = { data, error ->
            if (error != null) {
                sendError(error)
            } else {
                // The connect result bytes are the event payload itself, a plain array of 0..255
                // numbers, not wrapped in a map.
                val payload = uByteArrayToWritableArray(data)
                sendEvent(EventTypes.deviceDidConnect, payload)
            }
        }
        // An unexpected disconnect gets its own event carrying the error map, not the generic
        // error event.
        val onDidDisconnectUnexpectedly: (BLEError) -> Unit = { error ->
            sendEvent(EventTypes.deviceDidDisconnectUnexpectedly, errorToWritableMap(error))
        }

        // Requires a current Activity and all four strings title, message, okButton and
        // abortButton in alertData. If one is missing, a NullPointerException is thrown here
        // instead of an error event being emitted.
        bleActions.connect(
            deviceId,
            parsedPasswords,
            currentActivity!!,
            alertData.getString("title")!!,
            alertData.getString("message")!!,
            alertData.getString("okButton")!!,
            alertData.getString("abortButton")!!,
            onDidConnect,
            onDidDisconnectUnexpectedly
        )
    }

    @ReactMethod
    fun disconnect() {
        bleActions.disconnect(didDisconnect = {
            sendEvent(EventTypes.deviceDidDisconnect, null)
        })
    }

    @ReactMethod
    fun heartBeat() {
        bleActions.heartBeat()
    }

    @ReactMethod
    fun getDeviceInfo() {
        bleActions.getDeviceInfo { data, error ->
            if (error != null) {
                sendError(error)
            } else if (data != null) {
                val payload = uByteArrayToWritableArray(data)
                sendEvent(EventTypes.didGetDeviceInfo, payload)
            } else {
                // A null result with no error is reported as an error, so each callback call
                // yields exactly one event.
                sendError(BLEError(BLEErrorTypes.messageExchangeProcess, "Invalid state: Data was null. This should never happen"))
            }
        }
    }

    @ReactMethod
    fun updateFirmware(firmwareData: ReadableArray) {
        // Firmware numbers are truncated to signed bytes, so values 128..255 keep their bit
        // pattern; for example, 200 is stored as -56.
        val byteArray = readableArrayToByteArray(firmwareData)

        val onProgress: (String, Double) -> Unit = { status, progress ->
            val payload = Arguments.createMap().apply {
                putString("status", status)
                putDouble("progress", progress)
            }
            sendEvent(EventTypes.firmwareUpdateStatus, payload)
        }

        // The first callback argument is ignored, and only the error decides between error and
        // firmwareUpdateComplete.
        val onDidUpdate: (UByteArray?, BLEError?) -> Unit = { _, error ->
            if (error != null) {
                sendError(error)
            } else {
                sendEvent(EventTypes.firmwareUpdateComplete, null)
            }
        }

        // A disconnect during the update is reported as deviceDidDisconnect, the same event that
        // disconnect() emits.
        val onDisconnect: () -> Unit = {
            sendEvent(EventTypes.deviceDidDisconnect, null);
        }

        bleActions.updateFirmware(byteArray, onProgress, onDisconnect, onDidUpdate)
    }

    @ReactMethod
    fun getSettingValues(settingKeys: ReadableArray) {
        val settingKeysList = readableArrayToIntList(settingKeys)

        bleActions.getSettingValues(settingKeysList)
        { data, error ->
            if (error != null) {
                sendError(error)
            } else if (data == null) {
                sendError(BLEError(BLEErrorTypes.messageExchangeProcess, "Invalid state: Data was null. This should never happen"))
            } else {
                // The payload is an array of {key, value} maps, where value holds the setting's
                // bytes as 0..255 numbers, in the order data iterates.
                val payload = Arguments.createArray()
                data.forEach { (key, value) ->
                    payload.pushMap(Arguments.createMap().apply {
                        putInt("key", key)
                        putArray("value", uByteArrayToWritableArray(value))
                    })
                }

                sendEvent(EventTypes.didGetSettingValues, payload)
            }
        }
    }

    @ReactMethod
    fun setSettingValues(settingValues: ReadableArray) {
        // Elements must be maps shaped {key: number, value: number[]}.
        val settingValuesList = readableArrayToIntByteArrayPairList(settingValues)
        bleActions.setSettingValues(settingValuesList) { error ->
            if (error != null) {
                sendError(error)
            } else {
                sendEvent(EventTypes.didSetSettingValues, null)
            }
        }
    }

    @ReactMethod
    fun getImageCodes() {
        bleActions.getImageCodes { codes, error ->
            if (error != null) {
                sendError(error)
            } else if (codes == null) {
                sendError(BLEError(BLEErrorTypes.messageExchangeProcess, "Invalid state: codes are null. This should never happen"))
            } else {
                val payload = intListToWritableArray(codes)
                sendEvent(EventTypes.didGetImageCodes, payload)
            }
        }
    }

    @ReactMethod
    fun storeImage(imageCode: Double, imageHeader: ReadableArray, imageData: ReadableArray) {
        val convertedHeader = readableArrayToByteArray(imageHeader)
        val convertedData = readableArrayToByteArray(imageData)

        // imageCode arrives as a JS number, and toInt drops the fraction, so 3.9 becomes 3. The
        // progress value from BLEActions is passed to JS unchanged as the event payload.
        bleActions.storeImage(imageCode.toInt(), convertedHeader, convertedData, { progress ->
            sendEvent(EventTypes.storeImageStatus, progress)
        }) { error ->
            if (error != null) {
                sendError(error)
            } else {
                sendEvent(EventTypes.didStoreImage, null)
            }
        }
    }

    @ReactMethod
    fun deleteImage(imageCode: Int) {
        bleActions.deleteImage(imageCode) { error ->
            if (error != null) {
                sendError(error)
            } else {
                sendEvent(EventTypes.didDeleteImage, null)
            }
        }
    }

    @ReactMethod
    fun resetParametersToDefault(deleteImages: Boolean) {
        bleActions.resetParametersToDefault(deleteImages) { error ->
            if (error != null) {
                sendError(error)
            } else {
                sendEvent(EventTypes.didResetParametersToDefault, null)
            }
        }
    }

    /**
     * Each BLEDevice becomes {id, name}, and device order is kept.
     */
    private fun devicesToArray(devices: List<BLEDevice>): WritableArray {
        val data = Arguments.createArray()
        devices.forEach { device ->
            data.pushMap( Arguments.createMap().apply {
                putString("id", device.id)
                putString("name", device.name)
            })
        }
        return data;
    }

    /**
     * The output length equals the input length, and each number keeps only its low 8 bits.
     */
    private fun readableArrayToByteArray(array: ReadableArray): ByteArray {
        val byteArray = ByteArray(array.size())
        for (index in 0 until array.size()) {
            byteArray[index] = array.getInt(index).toByte()
        }

        return byteArray
    }

    private fun readableArrayToIntList(array: ReadableArray): List<Int> {
        val list = mutableListOf<Int>()
        for (index in 0 until array.size()) {
            list.add(array.getInt(index))
        }

        return list;
    }

    /**
     * An element that is not a map, or that has no value array, is skipped. The result can
     * therefore be shorter than the input, with no error sent.
     */
    private fun readableArrayToIntByteArrayPairList(array: ReadableArray): List<Pair<Int, ByteArray>> {
        val list = mutableListOf<Pair<Int, ByteArray>>()
        for (index in 0 until array.size()) {
            array.getMap(index)?.let { map ->
                map.getInt("key").let { key ->
                    map.getArray("value")?.let { value ->
                        val byteArray = readableArrayToByteArray(value)
                        list.add(Pair(key, byteArray))
                    }
                }
            }
        }
        return list;
    }

    private fun uByteArrayToWritableArray(data: UByteArray): WritableArray {
        val payload = Arguments.createArray()
        data.forEach {
            // push each byte as an unsigned value (0..255)
            payload.pushInt(it.toInt().and(0xFF))
        }
        return payload
    }

    private fun intListToWritableArray(data: List<Int>): WritableArray {
        val payload = Arguments.createArray()
        data.forEach{ payload.pushInt(it) }
        return payload
    }

    /**
     * Every outgoing message goes through here. type.type is the event name JS subscribes to, and
     * payload may be null, an array, a map or the raw value passed in.
     */
    fun sendEvent(type: EventTypes, payload: Any?) {
        reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(type.type, payload)
    }

    fun errorToWritableMap(error: BLEError): WritableMap = Arguments.createMap().apply {
        putString("errorType", error.errorType.toString())
        putString("message", error.message)
    }

    /**
     * All errors, from the operations and from Logger, share one error event, so JS must tell
     * failures apart by errorType.
     */
    fun sendError(error: BLEError) = sendEvent(EventTypes.error, errorToWritableMap(error))
}
