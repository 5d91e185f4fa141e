package ch.welbenix.device_manager

import ch.welbenix.device_manager.JsSide.Companion.ALERT
import ch.welbenix.device_manager.JsSide.Companion.device
import ch.welbenix.device_manager.JsSide.Companion.numbers
import ch.welbenix.device_manager.JsSide.Companion.passwords
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.welbenix.bledevicemanager.enums.DownlinkMessageId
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
    private fun error(js: JsSide) = js.await(EventTypes.error.type) as ReadableMap

    private fun assertError(type: String, message: String, error: ReadableMap) {
        assertEquals(type, error.getString("errorType"))
        assertTrue(error.getString("message"), error.getString("message")!!.contains(message))
    }

    // Connecting and authenticating

    @Test
    fun passwordsAreTriedInListOrderUntilOneIsAccepted() {
        val device = device()
        JsSide(device).connect(device, "0000", "1111", "1234", "9999")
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
        assertEquals(listOf("0000", "1234"), device.sent(DownlinkMessageId.enterPassword).map { String(it, 1, it.size - 1) })
    }

    @Test
    fun abortingThePasswordDialogGivesAnErrorAndResetsTheDevice() {
        val device = device()
        val js = JsSide(device)
        js.scan(device)
        js.module.connect(device.address, passwords(), ALERT)
        js.answerPasswordDialog(null)
        assertError("messageExchangeProcess", "No password was valid", error(js))
        assertEquals(1, device.sent(DownlinkMessageId.reset).size)
    }

    @Test
    fun aPasswordEntryThatIsNotAnArrayGivesOneErrorAndNoConnectionAttempt() {
        val device = device()
        val js = JsSide(device)
        js.scan(device)
        js.module.connect(device.address, JavaOnlyArray.of(JavaOnlyArray.of(49.0), null), ALERT)
        assertError("connection", "Passwords are not formated correctly", error(js))
        js.idle(5_000)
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
    }

    // Scanning, busy

    @Test
    fun scanningWithBluetoothOffGivesThePoweredOffError() {
        val js = JsSide()
        js.module.scanForDevices()
        assertError("scan", "blePoweredOff", error(js))
    }

    @Test
    fun aSecondOperationWhileOneRunsIsBusyAndSkipsTheHeartbeat() {
        val device = device()
        val js = JsSide(device)
        js.connect(device)
        js.module.getImageCodes()
        js.module.getDeviceInfo()
        js.module.heartBeat()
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
        assertEquals(listOf(listOf(0x12, 0x01, 0x02, 7)),
            device.sent(DownlinkMessageId.storeSetting).map { b -> b.map { it.toInt() } })
    }

    @Test
    fun aKeyTheDeviceRefusesGivesAnError() {
        val device = device()
        val js = JsSide(device)
        js.connect(device)
        js.module.getSettingValues(numbers(0x0101, 0x0999))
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
        assertEquals(2, device.sent(DownlinkMessageId.getImageCodeBatch).size)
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
        assertTrue(device.sent(DownlinkMessageId.deleteImage).isEmpty())
    }
}
