package ch.welbenix.device_manager

import android.Manifest
import android.app.AlertDialog
import android.os.Looper
import android.widget.EditText
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import com.welbenix.bledevicemanager.enums.BLEVersion
import com.welbenix.bledevicemanager.enums.DownlinkMessageId
import simulator.SimulatedDevice
import java.time.Duration

/** The messages of that id that the device was sent. */
fun SimulatedDevice.sent(id: DownlinkMessageId) = received.filter { it[0].toInt() == id.code }

/** Whether the app opened GATT clients to the device and has closed every one. */
fun SimulatedDevice.clientsClosed() =
    shadowOf(bluetoothDevice).bluetoothGatts.let { gatts -> gatts.isNotEmpty() && gatts.all { shadowOf(it).isClosed } }

/**
 * Starts the app as Android does, grants the Bluetooth permissions as the user would, puts the
 * devices in range, and then plays the JS side: looks the module up by name and records its events.
 */
class JsSide(vararg devices: SimulatedDevice, private val onEvent: (String, Any?) -> Unit = { _, _ -> }) {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val reactContext: ReactApplicationContext =
        (activity.application as ReactApplication).reactNativeHost.currentReactContext!!
    val module = reactContext.getNativeModule("BLEDeviceManager") as BLEDeviceManagerModule
    val events = mutableListOf<Pair<String, Any?>>()
    private var seen = 0

    init {
        shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        reactContext.addJSListener { name, data ->
            events.add(name to data)
            onEvent(name, data)
        }
        devices.forEach { it.putInRange() }
    }

    companion object {
        const val PASSWORD = "1234"
        val ALERT: JavaOnlyMap = JavaOnlyMap.of("title", "Password", "message", "Enter the password",
            "okButton", "OK", "abortButton", "Cancel")

        fun device(version: BLEVersion = BLEVersion.v5, imageCodes: List<Int> = listOf(0x0010, 0x0020)) =
            SimulatedDevice(if (version == BLEVersion.v4) "C0:FF:EE:00:00:04" else "C0:FF:EE:00:00:05",
                "Display $version", version, PASSWORD.toByteArray(),
                mapOf(0x0101 to byteArrayOf(10), 0x0102 to byteArrayOf(1, 2)), imageCodes)

        /** Passwords as JS hands them over: arrays of byte values. */
        fun passwords(vararg passwords: String) =
            JavaOnlyArray.of(*passwords.map { p -> JavaOnlyArray.of(*p.map { it.code.toDouble() }.toTypedArray()) }.toTypedArray())

        fun numbers(vararg values: Int) = JavaOnlyArray.of(*values.map { it.toDouble() }.toTypedArray())
    }

    /** Scans until the device is found: past the last scan's list, once the list starts anew empty. */
    fun scan(device: SimulatedDevice) {
        module.scanForDevices()
        await(EventTypes.deviceDiscovered.type) { it.toString() == "{devices=[]}" }
        await(EventTypes.deviceDiscovered.type) { it.toString().contains(device.address) }
    }

    /** Scans, connects with the given passwords and returns the deviceDidConnect payload. */
    fun connect(device: SimulatedDevice, vararg passwords: String = arrayOf(PASSWORD)): JavaOnlyArray {
        scan(device)
        module.connect(device.address, passwords(*passwords), ALERT)
        return await(EventTypes.deviceDidConnect.type) as JavaOnlyArray
    }

    /** Lets the main looper run on Robolectric's clock for the given time. */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Idles until an event of that name comes after the last one awaited and returns its payload;
     * an error event on the way fails, unless the error is what is awaited. With `until`, events of
     * that name whose payload it refuses are passed over.
     */
    fun await(name: String, maxMillis: Long = 60_000, until: (Any?) -> Boolean = { true }): Any? {
        var waited = 0L
        while (true) {
            idle()
            while (seen < events.size) {
                val (eventName, data) = events[seen++]
                if (eventName == name && until(data)) return data
                if (eventName == EventTypes.error.type) throw AssertionError("error while awaiting $name: $data")
            }
            if (waited >= maxMillis) throw AssertionError("no $name within $maxMillis ms; events: $events")
            idle(100)
            waited += 100
        }
    }

    /** Waits for the password dialog to show and returns it. */
    fun passwordDialog(): AlertDialog {
        var dialog: AlertDialog? = null
        var waited = 0
        while (dialog?.isShowing != true && waited++ < 600) {
            idle(100)
            dialog = ShadowAlertDialog.getLatestAlertDialog()
        }
        if (dialog == null || !dialog.isShowing) throw AssertionError("no password dialog; events: $events")
        return dialog
    }

    /** Waits for the password dialog, then types the password and presses OK, or with null presses abort. */
    fun answerPasswordDialog(password: String?) {
        val dialog = passwordDialog()
        if (password == null) {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        } else {
            (shadowOf(dialog).view as EditText).setText(password)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
    }
}
