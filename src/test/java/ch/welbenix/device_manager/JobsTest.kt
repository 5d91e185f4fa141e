/*
 * Drives each job of the module once, as the JS side calls it, against a simulated device. Every
 * test builds a JsSide, which starts the app and records events; most connect first and then call
 * one module method and await its answering event. The asserts check the event payload as JS would
 * read it, and where it matters what the device was sent or now holds.
 */
package ch.welbenix.device_manager

import ch.welbenix.device_manager.JsSide.Companion.device
import ch.welbenix.device_manager.JsSide.Companion.numbers
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.welbenix.bledevicemanager.enums.BLEVersion
import com.welbenix.bledevicemanager.enums.DownlinkMessageId
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** One test a job of the module, called as the JS side calls it, against the simulated device. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * Reads a bridge array of numbers back as Ints; the payloads of info and image code events are
     * such arrays.
     */
    private fun ints(array: Any?) = (array as ReadableArray).let { a -> List(a.size()) { a.getInt(it) } }

    @Test
    fun appStartRegistersTheModuleUnderItsJsName() {
        val js = JsSide()
        assertTrue(js.activity.application is MainApplication)
        assertEquals("BLEDeviceManager", js.module.name)
        // The app start is checked through the log lines React Native writes under its tag, one of
        // which must name the JS app.
        assertTrue(ShadowLog.getLogsForTag("ReactNative").any { it.msg.contains("device_manager_mobile") })
    }

    @Test
    fun constantsNameEveryEventAndError() {
        val constants = JsSide().module.constants
        // Each event type appears under its own name as both key and value, so JS can use the
        // constants as event names.
        assertEquals(EventTypes.values().associate { it.name to it.name }, constants["Events"])
        assertEquals(listOf("scan", "read", "write", "connection", "messageExchangeProcess", "busy"),
            (constants["Errors"] as Map<*, *>).keys.toList())
    }

    @Test
    fun scanReportsTheAdvertisingDeviceAndStopsAfterTwentySeconds() {
        val device = device()
        val js = JsSide(device)
        js.module.scanForDevices()
        // Early deviceDiscovered events may carry an empty list, so the wait passes over them
        // until one holds a device.
        val found = js.await(EventTypes.deviceDiscovered.type) { (it as ReadableMap).getArray("devices")!!.size() > 0 }
        val entry = (found as ReadableMap).getArray("devices")!!.getMap(0)!!
        assertEquals(device.address, entry.getString("id"))
        assertEquals(device.name, entry.getString("name"))
        // After 18 s no stop may have come, and the stop must arrive within the next 2 s, so the
        // scan ends between 18 and 20 s after it began.
        js.idle(18_000)
        assertFalse(js.events.any { it.first == EventTypes.stoppedScanning.type })
        js.await(EventTypes.stoppedScanning.type, 2_000)
    }

    @Test
    fun stopScanningReportsStoppedScanning() {
        val device = device()
        val js = JsSide(device)
        js.scan(device)
        js.module.stopScanning()
        // With a limit of 0, await idles once and fails unless stoppedScanning came at once.
        js.await(EventTypes.stoppedScanning.type, 0)
    }

    @Test
    fun connectAuthenticatesAndReportsTheInfoOfV4AndV5Devices() {
        val v4 = device(BLEVersion.v4)
        val v5 = device(BLEVersion.v5)
        val js = JsSide(v4, v5)
        val info4 = ints(js.connect(v4))
        // The connect payload has 38 entries and starts with the BLE version, 4 here.
        assertEquals(38, info4.size)
        assertEquals(4, info4[0])
        // The password message is the id byte followed by the password bytes, so bytes 1 to 4 must
        // be the ASCII of "1234".
        assertArrayEquals("1234".toByteArray(), v4.sent(DownlinkMessageId.enterPassword).single().copyOfRange(1, 5))
        js.module.disconnect()
        js.await(EventTypes.deviceDidDisconnect.type)
        assertEquals(5, ints(js.connect(v5))[0])
    }

    @Test
    fun disconnectResetsTheDeviceAndReportsIt() {
        val device = device()
        val js = JsSide(device)
        js.connect(device)
        js.module.disconnect()
        js.await(EventTypes.deviceDidDisconnect.type)
        // Disconnecting sends exactly one reset message to the device before deviceDidDisconnect.
        assertEquals(1, device.sent(DownlinkMessageId.reset).size)
    }

    @Test
    fun heartBeatSendsOneHeartbeatMessage() {
        val device = device()
        val js = JsSide(device)
        js.connect(device)
        val before = device.received.size
        js.module.heartBeat()
        js.idle(100)
        // Only the messages after the connect are compared: one heartbeat is a single byte, 0.
        assertEquals(listOf(listOf<Byte>(0)), device.received.drop(before).map { it.toList() })
    }

    @Test
    fun getDeviceInfoReportsBothInfoParts() {
        val device = device()
        val js = JsSide(device)
        js.connect(device)
        js.module.getDeviceInfo()
        val info = ints(js.await(EventTypes.didGetDeviceInfo.type))
        assertEquals(5, info[0])
        // Index 0 is the version and index 10 is 0 for this device; from index 19 the bytes, with
        // zeros dropped, spell the device's name.
        assertEquals(0, info[10])
        assertEquals("Display v5", info.drop(19).filter { it != 0 }.map { it.toChar() }.joinToString(""))
    }

    @Test
    fun getSettingValuesReportsEachKeyWithItsValue() {
        val device = device()
        val js = JsSide(device)
        js.connect(device)
        js.module.getSettingValues(numbers(0x0101, 0x0102))
        val values = js.await(EventTypes.didGetSettingValues.type) as ReadableArray
        // Each entry of the result is a map with the key and the value as an array, matched
        // against the device's settings 0x0101 = [10] and 0x0102 = [1, 2].
        assertEquals(mapOf(0x0101 to listOf(10), 0x0102 to listOf(1, 2)),
            List(values.size()) { values.getMap(it)!! }.associate { it.getInt("key") to ints(it.getArray("value")) })
    }

    @Test
    fun setSettingValuesStoresValuesThatReadBack() {
        val device = device()
        val js = JsSide(device)
        js.connect(device)
        js.module.setSettingValues(JavaOnlyArray.of(JavaOnlyMap.of("key", 0x0102.toDouble(), "value", numbers(200, 7))))
        js.await(EventTypes.didSetSettingValues.type)
        js.module.getSettingValues(numbers(0x0102))
        val value = (js.await(EventTypes.didGetSettingValues.type) as ReadableArray).getMap(0)!!.getArray("value")
        // 200 is above a signed byte's range, so reading back 200 shows the value went through as
        // an unsigned byte.
        assertEquals(listOf(200, 7), ints(value))
    }

    @Test
    fun getImageCodesReportsTheDevicesCodes() {
        val device = device(imageCodes = listOf(0x0010, 0x0020, 0x0102))
        val js = JsSide(device)
        js.connect(device)
        js.module.getImageCodes()
        assertEquals(listOf(0x0010, 0x0020, 0x0102), ints(js.await(EventTypes.didGetImageCodes.type)))
    }

    @Test
    fun storeImageSendsTheImageWithProgressAndTheCodeJoinsTheCodes() {
        val device = device()
        val js = JsSide(device)
        js.connect(device)
        val data = JavaOnlyArray.of(*Array(500) { (it % 256).toDouble() })
        js.module.storeImage(0x0030.toDouble(), numbers(0x00, 0x30, 1, 1), data)
        js.await(EventTypes.didStoreImage.type)
        // 500 bytes go in three packages, and after each one storeImageStatus reports the share
        // sent so far: 1/3, 2/3, then 1.
        assertEquals(listOf(1.0 / 3, 2.0 / 3, 1.0),
            js.events.filter { it.first == EventTypes.storeImageStatus.type }.map { it.second })
        assertEquals(3, device.sent(DownlinkMessageId.storeImageDataBLE5).size)
        js.module.getImageCodes()
        // The stored code 0x0030 is added after the device's two existing codes.
        assertEquals(listOf(0x0010, 0x0020, 0x0030), ints(js.await(EventTypes.didGetImageCodes.type)))
    }

    @Test
    fun deleteImageRemovesTheCode() {
        val device = device()
        val js = JsSide(device)
        js.connect(device)
        js.module.deleteImage(0x0010)
        js.await(EventTypes.didDeleteImage.type)
        // Of the device's codes 0x0010 and 0x0020, only 0x0020 is left.
        assertEquals(listOf(0x0020), device.imageCodes)
    }

    @Test
    fun resetParametersRestoresTheSettingsAndDeletesTheImages() {
        val device = device()
        val js = JsSide(device)
        js.connect(device)
        js.module.setSettingValues(JavaOnlyArray.of(JavaOnlyMap.of("key", 0x0101.toDouble(), "value", numbers(99))))
        js.await(EventTypes.didSetSettingValues.type)
        js.module.resetParametersToDefault(true)
        js.await(EventTypes.didResetParametersToDefault.type)
        // The reset puts 0x0101 back from the 99 written just before to its starting value 10 and,
        // with true, empties the image codes.
        assertEquals(listOf(10), device.settings[0x0101]!!.map { it.toInt() })
        assertEquals(emptyList<Int>(), device.imageCodes)
    }
}
