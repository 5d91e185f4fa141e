/*
 * Runs the module's firmware update against the simulated device on both BLE versions. The shared
 * update helper connects, hands over 40 bytes, waits for the device to drop the link and for
 * completion, then checks the order of the first statuses, that the device left its bootloader,
 * how many packages it got and the size the header announced. A third test loses one package near
 * the one-byte index wrap and checks what is sent again.
 */
package ch.welbenix.device_manager

import ch.welbenix.device_manager.JsSide.Companion.device
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReadableMap
import com.welbenix.bledevicemanager.enums.BLEVersion
import com.welbenix.bledevicemanager.enums.DownlinkMessageId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The firmware update, on its v4 path (16-byte packages, the device ends the link) and its v5 path. */
@RunWith(RobolectricTestRunner::class)
class FirmwareTest {
    private fun update(version: BLEVersion, packageId: DownlinkMessageId, packages: Int, announced: Int) {
        val device = device(version)
        val js = JsSide(device)
        js.connect(device)
        js.module.updateFirmware(JavaOnlyArray.of(*Array(40) { it.toDouble() }))
        js.await(EventTypes.deviceDidDisconnect.type, 120_000)
        js.await(EventTypes.firmwareUpdateComplete.type)
        val statuses = js.events.filter { it.first == EventTypes.firmwareUpdateStatus.type }
            .map { (it.second as ReadableMap).getString("status") }
        assertEquals(listOf("started", "wentToBootloader", "reconnected", "readyForUpdate", "sentHeader"), statuses.take(5))
        assertTrue(statuses.contains("sentPackage"))
        assertEquals("transferFinish", statuses[statuses.size - 4])
        assertFalse(device.inBootloader)
        assertEquals(packages, device.sent(packageId).size)
        val header = device.sent(DownlinkMessageId.firmwareUpdateHeader).single()
        // The header bytes after the id hold the announced size, least significant first: on v4
        // the 40 bytes go in three 16-byte packages and 48 is announced, on v5 one package and
        // 240.
        assertEquals(listOf(announced, 0, 0, 0), header.drop(1).map { it.toInt() and 0xFF })
    }

    @Test
    fun v4DeviceTakesSixteenBytePackagesAndRestartsOnItsOwn() =
        update(BLEVersion.v4, DownlinkMessageId.firmwareDatePacket, 3, 48)

    @Test
    fun v5DeviceTakesMtuSizedPackages() =
        update(BLEVersion.v5, DownlinkMessageId.firmwareDatePacketBLE5, 1, 240)

    @Test
    fun aPackageLostJustBeforeThe256thIsSentAgainFromThere() {
        val device = device(BLEVersion.v4)
        device.lostPackages.add(255)
        val js = JsSide(device)
        js.connect(device)
        js.module.updateFirmware(JavaOnlyArray.of(*Array(300 * 16) { (it % 256).toDouble() }))
        js.await(EventTypes.firmwareUpdateComplete.type, 120_000)
        val indexes = device.sent(DownlinkMessageId.firmwareDatePacket).map { it[1].toInt() and 0xFF }
        // Byte 1 of a package is its index modulo 256, so 300 packages run 0..255 and then 0..43;
        // after the loss at 255 the last 45 sent are 255, 0, 1, …, 43.
        assertEquals((255..299).map { it % 256 }, indexes.takeLast(45))
    }
}
