// The example: what the app's JS side does, once, against a simulated device. Run it with
// `mvn -q test -Dtest=Example`; it prints the app start, the constants and each event, and asserts nothing.
import ch.welbenix.device_manager.EventTypes
import ch.welbenix.device_manager.JsSide
import ch.welbenix.device_manager.JsSide.Companion.ALERT
import ch.welbenix.device_manager.JsSide.Companion.numbers
import ch.welbenix.device_manager.JsSide.Companion.passwords
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.welbenix.bledevicemanager.enums.BLEVersion
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import simulator.SimulatedDevice

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val device = SimulatedDevice("C0:FF:EE:00:00:01", "Display 1", BLEVersion.v5, "1234".toByteArray(),
            mapOf(0x0101 to byteArrayOf(10), 0x0102 to byteArrayOf(1, 2)), listOf(0x0010, 0x0020))
        val js = JsSide(device) { name, data -> println("event $name: $data") }
        ShadowLog.getLogsForTag("ReactNative").forEach { println("app start: ${it.msg}") }
        println("constants: ${js.module.constants}")

        js.scan(device)
        js.module.stopScanning()
        js.await(EventTypes.stoppedScanning.type)

        js.module.connect(device.address, passwords("0000"), ALERT)
        // The listed password is wrong, so the app asks; the user types the right one.
        js.answerPasswordDialog("1234")
        js.await(EventTypes.deviceDidConnect.type)

        js.module.getDeviceInfo()
        js.await(EventTypes.didGetDeviceInfo.type)
        js.module.getSettingValues(numbers(0x0101, 0x0102))
        js.await(EventTypes.didGetSettingValues.type)
        js.module.setSettingValues(JavaOnlyArray.of(JavaOnlyMap.of("key", 0x0101.toDouble(), "value", numbers(42))))
        js.await(EventTypes.didSetSettingValues.type)
        js.module.getSettingValues(numbers(0x0101))
        js.await(EventTypes.didGetSettingValues.type)
        js.module.storeImage(0x0030.toDouble(), numbers(0x00, 0x30, 1, 1), JavaOnlyArray.of(*Array(300) { (it % 256).toDouble() }))
        js.await(EventTypes.didStoreImage.type)
        js.module.getImageCodes()
        js.await(EventTypes.didGetImageCodes.type)
        js.module.deleteImage(0x0010)
        js.await(EventTypes.didDeleteImage.type)
        js.module.getImageCodes()
        js.await(EventTypes.didGetImageCodes.type)
        js.module.heartBeat()
        js.idle(100)
        println("device received a heartbeat: ${device.received.last().contentToString()}")
        js.module.updateFirmware(JavaOnlyArray.of(*Array(600) { (it % 256).toDouble() }))
        js.await(EventTypes.firmwareUpdateComplete.type, 120_000)
        // The update ends with the device reset, which ends the link: the JS app connects again.
        js.module.connect(device.address, passwords("1234"), ALERT)
        js.await(EventTypes.deviceDidConnect.type)
        js.module.resetParametersToDefault(true)
        js.await(EventTypes.didResetParametersToDefault.type)
        js.module.connect(device.address, passwords("1234"), ALERT)
        js.await(EventTypes.deviceDidConnect.type)
        js.module.disconnect()
        js.await(EventTypes.deviceDidDisconnect.type)
    }
}
