// Stand-in for the Bluetooth LE device: a simulated peripheral that advertises to running scans,
// takes GATT connections through Robolectric's Bluetooth shadows and SimulatedGatt, and answers each
// downlink message from what it was sent and from its own state (settings, image codes, bootloader).
// A test can have it lose data packages, leave range, or take its time to end a link.
package simulator

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import com.welbenix.bledevicemanager.enums.BLEVersion
import com.welbenix.bledevicemanager.enums.DownlinkMessageId
import com.welbenix.bledevicemanager.enums.UUIDs
import com.welbenix.bledevicemanager.enums.UplinkMessageId
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

class SimulatedDevice(
    val address: String,
    val name: String,
    val bleVersion: BLEVersion,
    private val password: ByteArray,
    private val initialSettings: Map<Int, ByteArray>,
    imageCodes: List<Int>,
) {
    companion object {
        const val MAX_MTU = 247
        private const val DEFAULT_MTU = 23
        private const val ADVERTISING_INTERVAL_MS = 100L
        private const val STATUS_LINK_LOSS = 8
        private const val STATUS_PEER_TERMINATED = 19
        private const val STATUS_GATT_ERROR = 133
        private const val YES: Byte = 1
        private const val NO: Byte = 0
    }

    /** Every downlink message it was sent, in order. */
    val received = mutableListOf<ByteArray>()
    val settings = initialSettings.toMutableMap()
    val imageCodes = imageCodes.toMutableList()
    var inBootloader = false
        private set
    internal var mtu = DEFAULT_MTU
    /** How long the link takes to end once the app disconnects. */
    var disconnectMillis = 0L
    /** Indexes of firmware or image data packages that get lost on the air, each once. */
    val lostPackages = mutableSetOf<Int>()

    private val handler = Handler(Looper.getMainLooper())
    lateinit var bluetoothDevice: BluetoothDevice
        private set
    private var inRange = false
    private var link: SimulatedGatt? = null
    private val write = BluetoothGattCharacteristic(
        UUIDs.write(bleVersion).uuid,
        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
        BluetoothGattCharacteristic.PERMISSION_WRITE)
    private val indicate = BluetoothGattCharacteristic(
        UUIDs.indicate(bleVersion).uuid,
        BluetoothGattCharacteristic.PROPERTY_INDICATE,
        BluetoothGattCharacteristic.PERMISSION_READ).apply {
        addDescriptor(BluetoothGattDescriptor(UUIDs.cccd.uuid,
            BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
    }
    private val service = BluetoothGattService(UUIDs.service(bleVersion).uuid,
        BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(write)
        addCharacteristic(indicate)
    }

    private var imageHeaderCode: Int? = null
    private val imagePackages = mutableListOf<ByteArray>()
    private var announcedFirmwareSize = 0
    private var firmwareBytesReceived = 0
    private var nextPackage = 0
    private var resendAsked = false

    /** Switches Bluetooth on, makes the device known to the adapter and starts advertising. */
    fun putInRange() {
        inRange = true
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        bluetoothDevice = adapter.getRemoteDevice(address)
        shadowOf(bluetoothDevice).setName(name)
        shadowOf(bluetoothDevice).setGattConnectionInterceptor { gatt -> accept(gatt) }
        advertise(adapter)
    }

    /** Ends the link as a device going out of range does. */
    fun dropLink() = endLink(STATUS_LINK_LOSS)

    /** Stops advertising and ends the link; a connect attempt then fails as an unanswered one does. */
    fun leaveRange() {
        inRange = false
        dropLink()
    }

    private fun advertise(adapter: BluetoothAdapter) {
        if (link == null && inRange) {
            // Each result carries a fixed RSSI of -60 and a timestamp of 0, whereas Android's scan
            // results carry the measured signal strength and the receive time in nanoseconds since
            // boot.
            val result = ScanResult(bluetoothDevice, ScanRecord.parseFromBytes(advertisement()), -60, 0)
            shadowOf(adapter.bluetoothLeScanner).activeScans
                .filter { scan -> scan.scanFilters().isEmpty() || scan.scanFilters().any { it.matches(result) } }
                .forEach { it.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        }
        handler.postDelayed({ advertise(adapter) }, ADVERTISING_INTERVAL_MS)
    }

    /** Flags, the complete list of 128-bit service UUIDs (the advertisement service), the name. */
    private fun advertisement(): ByteArray {
        val uuid = UUIDs.advertisementService.uuid
        val uuidBytes = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits).array()
        val nameBytes = name.toByteArray()
        // At 23 bytes plus the name, this passes the 31 bytes that one legacy BLE advertising
        // packet can hold once the name is longer than 8 bytes, yet ScanRecord.parseFromBytes
        // takes it whole here.
        return byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuidBytes +
            byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes
    }

    private fun accept(gatt: BluetoothGatt) {
        val shadow = Shadow.extract<SimulatedGatt>(gatt)
        shadow.device = this
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(indicate)
        // Here the failure is posted at once, whereas Android reports an unanswered direct
        // connection attempt with status 133 only after its connection timeout runs out.
        if (!inRange) {
            handler.post { shadow.connectionChanged(STATUS_GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED) }
            return
        }
        handler.post {
            link = shadow
            mtu = DEFAULT_MTU
            shadow.connectionChanged(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        }
    }

    private fun endLink(status: Int) {
        val shadow = link ?: return
        link = null
        handler.post { shadow.connectionChanged(status, BluetoothProfile.STATE_DISCONNECTED) }
    }

    internal fun linkEnded(shadow: SimulatedGatt) {
        if (link === shadow) link = null
    }

    private fun reply(id: UplinkMessageId, vararg payload: Byte) {
        link?.indicate(indicate, byteArrayOf(id.code.toByte()) + payload)
    }

    private fun yesNo(ok: Boolean) = if (ok) YES else NO

    private fun int2(bytes: ByteArray, at: Int) = ((bytes[at].toInt() and 0xFF) shl 8) or (bytes[at + 1].toInt() and 0xFF)

    private fun bytes2(value: Int) = byteArrayOf((value shr 8).toByte(), value.toByte())

    /**
     * Whether the data package with this index (as wide as the mask) comes next in sequence. The
     * next one, if listed as lost, is lost once and asked for again through askAgain; the packages
     * after it are dropped until it comes.
     */
    private fun inSequence(index: Int, mask: Int, askAgain: (Int) -> Unit): Boolean {
        if (index != nextPackage and mask) return false
        resendAsked = lostPackages.remove(nextPackage)
        if (resendAsked) askAgain(nextPackage) else nextPackage++
        return !resendAsked
    }

    /** The image's resend request names the package to send again. */
    private fun storeImagePackage(payload: ByteArray, resendId: UplinkMessageId) {
        if (inSequence(int2(payload, 0), 0xFFFF) { reply(resendId, *bytes2(imageHeaderCode ?: 0), *bytes2(it)) })
            imagePackages.add(payload)
    }

    /** Version, address, setting and image counts, and at byte 10 the state: 0 firmware, 1 bootloader. */
    private fun info(): ByteArray {
        val info = ByteArray(19)
        info[0] = if (bleVersion == BLEVersion.v4) 4 else 5
        address.split(":").forEachIndexed { i, octet -> info[1 + i] = octet.toInt(16).toByte() }
        info[7] = settings.size.toByte()
        info[8] = imageCodes.size.toByte()
        info[10] = if (inBootloader) 1 else 0
        return info
    }

    internal fun receive(message: ByteArray) {
        received.add(message)
        if (link == null || message.isEmpty()) return
        val payload = message.copyOfRange(1, message.size)
        when (DownlinkMessageId.fromCode(message[0].toInt() and 0xFF)) {
            DownlinkMessageId.enterPassword -> reply(UplinkMessageId.accessAllowed, yesNo(payload.contentEquals(password)))
            DownlinkMessageId.heartBeat, DownlinkMessageId.deviceInfo -> reply(UplinkMessageId.deviceInfo, *info())
            DownlinkMessageId.deviceInfo2 -> reply(UplinkMessageId.deviceInfo2, *name.toByteArray().copyOf(19))
            DownlinkMessageId.reset -> reply(UplinkMessageId.resetConfirm)
            DownlinkMessageId.resetSettings -> {
                settings.clear()
                settings.putAll(initialSettings)
                reply(UplinkMessageId.resetSettingCorrect, YES)
            }
            DownlinkMessageId.getSetting -> {
                val key = payload.copyOf(2)
                val value = settings[int2(payload, 0)]
                if (value == null) reply(UplinkMessageId.getSetting, *key, NO)
                else reply(UplinkMessageId.getSetting, *key, YES, *value)
            }
            DownlinkMessageId.storeSetting -> {
                settings[int2(payload, 0)] = payload.copyOfRange(2, payload.size)
                reply(UplinkMessageId.storeSettingCorrect, *payload.copyOf(2), YES)
            }
            DownlinkMessageId.getImageCodeBatch -> {
                val batch = payload[0].toInt() and 0xFF
                val perBatch = (mtu - 7) / 2
                val codes = imageCodes.drop(batch * perBatch).take(perBatch)
                reply(UplinkMessageId.imageCodes, payload[0], *bytes2(imageCodes.size),
                    *codes.flatMap { bytes2(it).asList() }.toByteArray())
            }
            DownlinkMessageId.storeImageHeader -> {
                val code = int2(payload, 0)
                imageHeaderCode = code
                imagePackages.clear()
                nextPackage = 0
                reply(UplinkMessageId.imageHeaderWasCorrect, *bytes2(code), YES)
            }
            DownlinkMessageId.storeImageData -> if (bleVersion == BLEVersion.v4) storeImagePackage(payload, UplinkMessageId.lastCorrectImageData)
                else reply(UplinkMessageId.messageUnknown)
            DownlinkMessageId.storeImageDataBLE5 -> if (bleVersion == BLEVersion.v5) storeImagePackage(payload, UplinkMessageId.lastCorrectImageDataBLE5)
                else reply(UplinkMessageId.messageUnknown)
            DownlinkMessageId.storeImageFinish -> {
                val code = int2(payload, 0)
                val stored = code == imageHeaderCode && imagePackages.isNotEmpty() && !resendAsked
                if (stored && code !in imageCodes) imageCodes.add(code)
                imageHeaderCode = null
                reply(UplinkMessageId.storingImageWasCorrect, *bytes2(code), yesNo(stored))
            }
            DownlinkMessageId.deleteImage -> {
                val code = int2(payload, 0)
                val deleted = if (code == 0xFFFF) { imageCodes.clear(); true } else imageCodes.remove(code)
                reply(UplinkMessageId.deletingImageWasCorrect, *bytes2(code), yesNo(deleted))
            }
            DownlinkMessageId.goToBootloader -> {
                inBootloader = true
                reply(UplinkMessageId.startingBootloader, YES)
            }
            DownlinkMessageId.isReadyForFirmwareUpdate -> reply(UplinkMessageId.readyForFirmwareUpdate, yesNo(inBootloader))
            DownlinkMessageId.firmwareUpdateHeader -> {
                announcedFirmwareSize = ByteBuffer.wrap(payload, 0, 4).order(ByteOrder.LITTLE_ENDIAN).int
                firmwareBytesReceived = 0
                nextPackage = 0
                reply(UplinkMessageId.firmwareHeaderReceived, yesNo(inBootloader))
            }
            // The firmware's resend request names the last package that came correctly.
            DownlinkMessageId.firmwareDatePacket ->
                if (inSequence(payload[0].toInt() and 0xFF, 0xFF) { reply(UplinkMessageId.lastCorrectFirmwareData, (it - 1).toByte()) })
                    firmwareBytesReceived += payload.size - 1
            DownlinkMessageId.firmwareDatePacketBLE5 ->
                if (inSequence(int2(payload, 0), 0xFFFF) { reply(UplinkMessageId.lastCorrectFirmwareDataBLE5, *bytes2(it - 1)) })
                    firmwareBytesReceived += payload.size - 2
            DownlinkMessageId.firmwareTransferFinish -> {
                val complete = inBootloader && firmwareBytesReceived == announcedFirmwareSize
                if (complete) inBootloader = false
                reply(UplinkMessageId.firmwareTransferCorrect, yesNo(complete))
                if (complete && bleVersion == BLEVersion.v4) endLink(STATUS_PEER_TERMINATED)
            }
            DownlinkMessageId.isAppRunning -> reply(UplinkMessageId.appIsRunning, yesNo(!inBootloader))
            null -> reply(UplinkMessageId.messageUnknown)
        }
    }
}
