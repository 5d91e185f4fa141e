/*
 * Tests the rules and error paths under the module's jobs: password order and the password dialog,
 * link loss, scanning with Bluetooth off or started twice, the busy rule, setting entries, image
 * batches and resends, and resets that end the link slowly. Each test builds a JsSide with a
 * simulated device, drives the module, and reads errors as maps of errorType and message. One test
 * drives DevicesModel directly on the main looper.
 */
package ch.welbenix.device_manager

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import ch.welbenix.device_manager.JsSide.Companion.ALERT
import ch.welbenix.device_manager.JsSide.Companion.PASSWORD
import ch.welbenix.device_manager.JsSide.Companion.device
import ch.welbenix.device_manager.JsSide.Companion.numbers
import ch.welbenix.device_manager.JsSide.Companion.passwords
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.welbenix.bledevicemanager.enums.DownlinkMessageId
import com.welbenix.bledevicemanager.viewmodel.DevicesModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The rules and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Waits for the next error event; await passes it back instead of failing, since the error is
     * the event awaited.
     */
    private fun error(js: JsSide) = js.await(EventTypes.error.type) as ReadableMap

    private fun assertError(type: String, message: String, error: ReadableMap) {
        assertEquals(type, error.getString("errorType"))
        // The full message is the assertion's text, so a mismatch shows what the module reported.
        assertTrue(error.getString("message"), error.getString("message")!!.contains(message))
    }

    // Connecting and authenticating

    @Test
    fun passwordsAreTriedInListOrderUntilOneIsAccepted() {
        val device = device()
        JsSide(device).connect(device, "0000", "1111", "1234", "9999")
        // Each enterPassword message is stripped of its id byte: "9999", listed after the accepted
        // "1234", is never sent.
        assertEquals(listOf("0000", "1111", "1234"),
            device.sent(DownlinkMessageId.enterPassword).map { String(it, 1, it.size - 1) })
    }

    @Test
    fun whenAllPasswordsFailTheDialogFromAlertDataAsksAndItsAnswerConnects() {
        val device = device()
        val js = JsSide(device)
        js.scan(device)
        js.module.connect(device.address, passwords("0000"), ALERT)
        js.answerPasswordDialog("1234")
        js.await(EventTypes.deviceDidConnect.type)
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(listOf("Password", "Enter the password"), listOf(dialog.title, dialog.message))
        // The one password in the list is tried first, and the dialog's answer is sent after it.
        assertEquals(listOf("0000", "1234"), device.sent(DownlinkMessageId.enterPassword).map { String(it, 1, it.size - 1) })
    }

    @Test
    fun abortingThePasswordDialogGivesAnErrorAndResetsTheDevice() {
        val device = device()
        val js = JsSide(device)
        js.scan(device)
        // With an empty password list the dialog is the only way to a password; aborting it ends
        // in the error and one reset.
        js.module.connect(device.address, passwords(), ALERT)
        js.answerPasswordDialog(null)
        assertError("messageExchangeProcess", "No password was valid", error(js))
        assertEquals(1, device.sent(DownlinkMessageId.reset).size)
    }

    @Test
    fun dismissingThePasswordDialogWithBackAlsoGivesTheError() {
        val device = device()
        val js = JsSide(device)
        js.scan(device)
        js.module.connect(device.address, passwords(), ALERT)
        js.passwordDialog().onBackPressed()
        assertError("messageExchangeProcess", "No password was valid", error(js))
    }

    @Test
    fun aPasswordEntryThatIsNotAnArrayGivesOneErrorAndNoConnectionAttempt() {
        val device = device()
        val js = JsSide(device)
        js.scan(device)
        // The second entry is null instead of an array of byte values.
        js.module.connect(device.address, JavaOnlyArray.of(JavaOnlyArray.of(49.0), null), ALERT)
        assertError("connection", "Passwords are not formated correctly", error(js))
        js.idle(5_000)
        // After 5 s the only event besides discovery is that single error, and the device got no
        // message at all.
        assertEquals(listOf(EventTypes.error.type), js.events.map { it.first }.filter { it != EventTypes.deviceDiscovered.type })
        assertTrue(device.received.isEmpty())
    }

    @Test
    fun anUnexpectedLinkLossAfterConnectIsReported() {
        val device = device()
        val js = JsSide(device)
        js.connect(device)
        device.dropLink()
        val error = js.await(EventTypes.deviceDidDisconnectUnexpectedly.type) as ReadableMap
        assertEquals("connection", error.getString("errorType"))
        // Besides the error event, every GATT client the app opened to the device must be closed.
        assertTrue(device.clientsClosed())
    }

    @Test
    fun aConnectToADeviceGoneOutOfRangeReportsItsErrorAndClosesItsClient() {
        val device = device()
        val js = JsSide(device)
        js.connect(device)
        // A new scan drops the link that is up.
        js.scan(device)
        device.leaveRange()
        js.module.connect(device.address, passwords(PASSWORD), ALERT)
        js.idle(1_000)
        val errors = js.events.filter { it.first == EventTypes.error.type }.map { it.second as ReadableMap }
        // The last error is taken since the failing connect may not be the only error reported.
        assertError("connection", "no longer within range", errors.last())
        assertTrue(device.clientsClosed())
    }

    // Scanning, busy

    @Test
    fun scanningWithBluetoothOffGivesThePoweredOffError() {
        // Built with no device put in range; the scan must fail with the scan error naming
        // blePoweredOff.
        val js = JsSide()
        js.module.scanForDevices()
        assertError("scan", "blePoweredOff", error(js))
    }

    @Test
    fun aScanResultBeforeTheScansResetHasRunLeavesTheOldListOut() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val (old, new) = listOf("C0:FF:EE:00:00:0A", "C0:FF:EE:00:00:0B").map { adapter.getRemoteDevice(it) }
        val model = DevicesModel()
        model.reset()
        shadowOf(Looper.getMainLooper()).idle()
        // old is added after the first reset has run on the looper but before the second reset is
        // called; new is added after it.
        model.addIfUnique(old)
        model.reset()
        model.addIfUnique(new)
        shadowOf(Looper.getMainLooper()).idle()
        // Once the looper runs, only new remains: the old entry is left out of the list.
        assertEquals(listOf(new), model.devices.value)
    }

    @Test
    fun aSecondScanEndsOnceTwentySecondsAfterItStarted() {
        val device = device()
        val js = JsSide(device)
        js.scan(device)
        js.idle(10_000)
        val start = js.events.size
        js.scan(device)
        js.idle(15_000)
        // The first scan started about ten seconds before the second, so its twenty seconds end
        // inside these 15 s; no stoppedScanning here means only the second scan's timer counts.
        assertTrue(js.events.none { it.first == EventTypes.stoppedScanning.type })
        js.await(EventTypes.stoppedScanning.type, 5_000)
        js.idle(30_000)
        // In the 30 s after the stop no second stoppedScanning comes.
        assertEquals(1, js.events.count { it.first == EventTypes.stoppedScanning.type })
        // The first scan's observer is gone: each list of the second scan comes once.
        assertEquals(listOf("[${device.address}]", "[]", "[${device.address}]"),
            js.events.drop(start).filter { it.first == EventTypes.deviceDiscovered.type }
                .map { e -> (e.second as ReadableMap).getArray("devices")!!.let { a -> List(a.size()) { a.getMap(it)!!.getString("id") } }.toString() })
    }

    @Test
    fun aSecondOperationWhileOneRunsIsBusyAndSkipsTheHeartbeat() {
        val device = device()
        val js = JsSide(device)
        js.connect(device)
        js.module.getImageCodes()
        js.module.getDeviceInfo()
        js.module.heartBeat()
        // The three calls are made before the looper runs, while getImageCodes is still running;
        // the first error is busy, and getImageCodes still completes.
        assertEquals("busy", error(js).getString("errorType"))
        js.await(EventTypes.didGetImageCodes.type)
        // heartBeat shares id 0 with deviceInfo: the one sent is connect's info request.
        assertEquals(1, device.sent(DownlinkMessageId.heartBeat).size)
    }

    // Settings

    @Test
    fun settingEntriesWithoutAValueAreSkipped() {
        val device = device()
        val js = JsSide(device)
        js.connect(device)
        js.module.setSettingValues(JavaOnlyArray.of(JavaOnlyMap.of("key", 0x0101.toDouble()),
            JavaOnlyMap.of("key", 0x0102.toDouble(), "value", numbers(7))))
        js.await(EventTypes.didSetSettingValues.type)
        // Only the entry with a value is sent: id byte 0x12, key 0x0102 most significant first as
        // 0x01 0x02, then value 7.
        assertEquals(listOf(listOf(0x12, 0x01, 0x02, 7)),
            device.sent(DownlinkMessageId.storeSetting).map { b -> b.map { it.toInt() } })
    }

    @Test
    fun aKeyTheDeviceRefusesGivesAnError() {
        val device = device()
        val js = JsSide(device)
        js.connect(device)
        js.module.getSettingValues(numbers(0x0101, 0x0999))
        // The error names the refused key in hex without leading zeros, as 0x999.
        assertError("messageExchangeProcess", "key 0x999", error(js))
    }

    // Images

    @Test
    fun moreImageCodesThanOneBatchHoldsArriveWhole() {
        val codes = (1..130).map { 0x0100 + it }
        val device = device(imageCodes = codes)
        val js = JsSide(device)
        js.connect(device)
        js.module.getImageCodes()
        val received = js.await(EventTypes.didGetImageCodes.type) as ReadableArray
        assertEquals(codes, List(received.size()) { received.getInt(it) })
        // The 130 codes take two batch requests, and the result holds them all in the device's
        // order.
        assertEquals(2, device.sent(DownlinkMessageId.getImageCodeBatch).size)
    }

    @Test
    fun lostImagePackagesAreSentAgainBeforeTheFinish() {
        val device = device()
        // The device drops the packages with indexes 0 and 1; the image must still end stored with
        // its code after the existing two.
        device.lostPackages.addAll(listOf(0, 1))
        val js = JsSide(device)
        js.connect(device)
        js.module.storeImage(0x0030.toDouble(), numbers(0x00, 0x30, 1, 1), JavaOnlyArray.of(*Array(500) { (it % 256).toDouble() }))
        js.await(EventTypes.didStoreImage.type)
        assertEquals(listOf(0x0010, 0x0020, 0x0030), device.imageCodes)
    }

    @Test
    fun deletingACodeTheDeviceLacksGivesAnError() {
        val device = device()
        val js = JsSide(device)
        js.connect(device)
        js.module.deleteImage(0x0077)
        assertError("messageExchangeProcess", "refused to delete", error(js))
    }

    @Test
    fun resettingParametersWithoutDeletingImagesKeepsThem() {
        val device = device()
        val js = JsSide(device)
        js.connect(device)
        js.module.resetParametersToDefault(false)
        js.await(EventTypes.didResetParametersToDefault.type)
        assertEquals(listOf(0x0010, 0x0020), device.imageCodes)
        // With false the device keeps both codes and is sent no deleteImage message.
        assertTrue(device.sent(DownlinkMessageId.deleteImage).isEmpty())
    }

    // Resetting

    @Test
    fun aResetSucceedsWhenTheLinkTakesLongerToEndThanTheWriteTimer() {
        val device = device()
        // The simulated device takes 300 ms to end the link after the reset;
        // didResetParametersToDefault must still come.
        device.disconnectMillis = 300
        val js = JsSide(device)
        js.connect(device)
        js.module.resetParametersToDefault(false)
        js.await(EventTypes.didResetParametersToDefault.type)
    }
}
