/*
 * Drives one Bluetooth LE link through a singleton that also serves as its own GATT callback. It
 * scans for devices advertising one service and hands each result to devicesModel. It connects,
 * discovers services and picks v4 or v5 from which service is present. It then enables indication
 * and reports the connection only after that. Each operation stores a one-shot lambda (didConnect,
 * didDisconnect, didChangeNotification, didChangeMTU, didWrite) that the matching GATT callback
 * invokes, and connectFailed is the common exit that fires pending handlers and closes the client.
 * initBLE must run first, and writes need a completed connect.
 */
package com.welbenix.bledevicemanager.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid

import com.welbenix.bledevicemanager.enums.BLEErrorTypes
import com.welbenix.bledevicemanager.enums.BLEVersion
import com.welbenix.bledevicemanager.enums.UUIDs
import com.welbenix.bledevicemanager.util.BLEError
import com.welbenix.bledevicemanager.util.Logger
import com.welbenix.bledevicemanager.viewmodel.DevicesModel

import java.util.UUID

/**
 * Passes itself to connectGatt, so all GATT events for the single connection arrive on these
 * overrides, and all state is shared process-wide.
 */
object BLEManager: BluetoothGattCallback() {
    /**
     * Both lateinit fields are set only by initBLE; scanning or isBLEEnabled before it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var bleAdapter: BluetoothAdapter
    private lateinit var bleScanner: BluetoothLeScanner
    /**
     * Reset by startScanning and by connectFailed.
     */
    val devicesModel = DevicesModel()
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device
            // Called for each matching advertisement report, so the same device can arrive many
            // times during one scan.
            devicesModel.addIfUnique(device)
        }

        override fun onScanFailed(errorCode: Int) {
            // A second startScan with the same callback while one runs is reported this way; it is
            // only logged at debug level.
            if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
                Logger.debug("Scan already running")
                return
            }
            Logger.error(BLEError(BLEErrorTypes.scan, "unkown", errorCode))
        }
    }
    /**
     * Set in the didConnect wrapper on success and cleared on disconnect or failure; write reads
     * the BLE version from it.
     */
    private var deviceData: DeviceData? = null
    /**
     * Non-null while a connection attempt is pending; connect refuses a second attempt and
     * onServicesDiscovered ignores discovery while it is null.
     */
    private var didConnect: ((BLEVersion?, BLEError?) -> Unit)? = null
    private var privateGatt: BluetoothGatt? = null
    /**
     * Same value as privateGatt, but logs an error whenever it is read while null; code that
     * expects null reads privateGatt directly.
     */
    internal val gatt: BluetoothGatt?
        get() {
            if (privateGatt == null) {
                Logger.error(BLEErrorTypes.connection, "GATT IS NULL")
            }
            return privateGatt
        }
    private var didDisconnect: (() -> Unit)? = null
    private var didDisconnectUnexpectedly: ((BLEError) -> Unit)? = null
    private var didChangeNotification: ((Boolean) -> Unit)? = null
    private var didChangeMTU: ((Int) -> Unit)? = null

    val MAX_PACKAGE_SIZE_BLE4 = 16
    val MAX_PACKAGE_SIZE_BLE5 = 242
    private const val STATUS_CONNECTION_TIMEOUT = 8
    private const val MAX_MTU_SIZE_WITHOUT_RESPONSE = 247
    private const val MAX_MTU_SIZE_WITH_RESPONSE = 188
    private const val OMINOUS_ANDROID_BLE_ERROR_CODE = 133
    /**
     * Since writeWithResponse is fixed to false, this always yields MAX_MTU_SIZE_WITHOUT_RESPONSE.
     */
    private val MAX_MTU_SIZE: Int
        get() = if (writeWithResponse) MAX_MTU_SIZE_WITH_RESPONSE else MAX_MTU_SIZE_WITHOUT_RESPONSE
    val writeWithResponse = false
    private var didWrite: (() -> Unit)? = null
    /**
     * Default write type for write when none is passed; with writeWithResponse false it is
     * WRITE_TYPE_NO_RESPONSE.
     */
    val writeType: Int
        get() = if (writeWithResponse) BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE


    /**
     * Fills both lateinit fields and reports whether the adapter is enabled; it must run before
     * any scan.
     */
    fun initBLE(): Boolean {
        bleAdapter = BluetoothAdapter.getDefaultAdapter()
        bleScanner = bleAdapter.bluetoothLeScanner
        return bleAdapter.isEnabled
    }

    fun isBLEEnabled(): Boolean {
        return bleAdapter.isEnabled
    }

    /**
     * Drops the client and device data without calling disconnect or any pending handler, so
     * didConnect and the disconnect handlers keep their values.
     */
    fun resetBLE() {
        privateGatt?.close()
        privateGatt = null
        deviceData = null
    }

    fun startScanning() {
        // Clears earlier results before the new scan starts.
        devicesModel.reset()
        val builder = ScanFilter.Builder()
        // Filters by advertised service UUID, so only devices advertising
        // UUIDs.advertisementService reach scanCallback.
        builder.setServiceUuid(ParcelUuid.fromString(UUIDs.advertisementService.uuidString))
        val scanFilter = builder.build()
        val scanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build()
        bleScanner.startScan(listOf(scanFilter), scanSettings, scanCallback)
    }

    fun stopScanning() {
        bleScanner.stopScan(scanCallback)
    }

    fun connect(
        device: BluetoothDevice,
        context: Context,
        didConnect: (BLEError?) -> Unit,
        didDisconnectUnexpectedly: ((BLEError) -> Unit)
    ) {
        // didConnect doubles as the in-progress flag: it is set below and cleared by its own
        // wrapper or by connectFailed when the attempt ends.
        if (this.didConnect != null) {
            didConnect(BLEError(BLEErrorTypes.connection, "Connecting to device already in process"))
            return
        }
        // Matches by MAC address against the current client; a different connected device does not
        // block the attempt, it is only logged.
        if (privateGatt?.device?.address == device.address) {
            didConnect(BLEError(BLEErrorTypes.connection, "Already connected to device ${device.name}"))
            return
        }
        if (privateGatt != null) {
            Logger.debug("A device is already connected. Connected device: ${privateGatt?.device?.name}")
        }
        // This wrapper clears didConnect first, so a new connect is accepted afterwards. It
        // installs the unexpected-disconnect handler only when the connection succeeded.
        this.didConnect = {bleVersion, error: BLEError? ->
            this.didConnect = null
            Logger.debug("DidConnect called")
            if (error == null) {
                // The version found during discovery is kept here, and write later reads it to
                // choose the characteristic and delay.
                deviceData = DeviceData()
                deviceData!!.bleVersion = bleVersion
                // Wraps the caller's handler so an unexpected drop closes the client and clears
                // the device data before the caller hears of it; afterwards both disconnect
                // handlers are removed.
                this.didDisconnectUnexpectedly = {
                    privateGatt?.close()
                    privateGatt = null
                    deviceData = null
                    didDisconnectUnexpectedly(it)
                    didDisconnect = null
                    this.didDisconnectUnexpectedly = null
                }
            }
            didConnect(error)
        }
        // connectGatt is posted to the main looper; autoConnect false makes it a direct connection
        // attempt.
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            // Kept at once, so that a connection that fails before it is up is closed as well.
            privateGatt = device.connectGatt(context, false, this)
        }
    }

    /**
     * Replaces the unexpected-drop handler with a one-shot didDisconnect, so the
     * STATE_DISCONNECTED that gatt.disconnect() triggers is treated as expected; the client is
     * closed only in that callback, and onConnectionStateChange clears deviceData.
     */
    fun disconnect(didDisconnect: () -> Unit) {
        val gatt = privateGatt
        if (gatt == null) {
            Logger.debug("Tried to disconnect, but no device should be connected")
            return
        }
        this.didDisconnectUnexpectedly = null
        this.didDisconnect = {
            this.didDisconnect = null
            this.gatt?.close()
            privateGatt = null
            didDisconnect()
        }
        gatt.disconnect()
    }

    /**
     * Arms the same one-shot handler as disconnect but sends nothing, so a later drop reaches
     * didDisconnect instead of the unexpected handler; it also clears deviceData.
     */
    fun expectDisconnect(didDisconnect: () -> Unit) {
        this.didDisconnectUnexpectedly = null
        this.didDisconnect = {
            this.didDisconnect = null
            this.gatt?.close()
            privateGatt = null
            deviceData = null
            didDisconnect()
        }
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        // Any non-success status counts as a failure whatever newState says; an armed disconnect
        // is completed, otherwise the status picks the message, e.g. status 62 gives "Unhandled
        // BLE connection error 0x3e".
        if (status != BluetoothGatt.GATT_SUCCESS) {
            val didDisconnect = this.didDisconnect
            if (didDisconnect != null) {
                didDisconnect()
                return
            }
            if (status == STATUS_CONNECTION_TIMEOUT) {
                connectFailed("Connection timeout")
            } else if (status == OMINOUS_ANDROID_BLE_ERROR_CODE) {
                connectFailed("Ominous undocumented Android BLE error. Connection was refused, device no longer within range, connection timeout, who knows...")
            } else {
                connectFailed("Unhandled BLE connection error 0x${status.toString(16)}")
            }
            return
        }
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                Logger.debug("Connected to device")
                // Stores the client from the callback and posts service discovery to the main
                // looper instead of running it inside the callback.
                privateGatt = gatt
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    gatt?.discoverServices()
                }
            }
            BluetoothProfile.STATE_DISCONNECTED -> {
                // deviceData is cleared before either handler runs; with neither handler set, the
                // drop is only logged.
                deviceData = null
                val didDisconnect = this.didDisconnect
                if (didDisconnect != null) {
                    didDisconnect()
                } else {
                    val error = BLEError(BLEErrorTypes.connection, "Connection terminated unexpectedly")
                    didDisconnectUnexpectedly?.invoke(error)
                }
                Logger.debug("Device disconnected")
            }
            else -> Logger.debug("Unknown connection action. newState: $newState")
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        // Discovery outside a pending connect is ignored.
        if (this.didConnect == null) {
            Logger.debug("Unexpectedly discovered a service")
            return
        }
        if (status != BluetoothGatt.GATT_SUCCESS || gatt == null || gatt.services == null) {
            return connectFailed("Service discovery NOT successful. gatt ${gatt}, services ${gatt?.services}")
        }
        Logger.debug("Services discovered")
        // Checks the services of the stored client rather than the parameter; the !! throws if
        // privateGatt is null here.
        if (this.gatt!!.services.isEmpty()) {
            return connectFailed("No Services discovered")
        }
        val bleVersion = findBLEVersion(gatt.services)
        if (bleVersion == null) {
            return connectFailed("Invalid BLE Version")
        }
        // The connection is reported only once the descriptor write completes in
        // onDescriptorWrite, not right after discovery; the version is looked up again there.
        val didRegisterIndicate = changeIndicate(true, bleVersion) { didSuccessfullyChangeNotification ->
            val bleVersion_ = findBLEVersion(gatt.services)
            if (bleVersion_ == null) {
                return@changeIndicate connectFailed("Invalid BLE Version")
            }
            if (didConnect == null) {
                Logger.error(BLEErrorTypes.connection, "didConnect was null during connecting")
                return@changeIndicate
            }
            didConnect?.invoke(bleVersion_, null)
        }
        // False means the characteristic or descriptor is missing, or writeDescriptor did not
        // accept the request.
        if (!didRegisterIndicate) {
            connectFailed("Could not register indicate/notifiaction on device")
        }
    }

    /**
     * v4 is checked first, so a device offering both service UUIDs counts as v4; with neither it
     * returns null and the connect fails.
     */
    fun findBLEVersion(services: List<BluetoothGattService>): BLEVersion? {
        val isBLE4 = services.firstOrNull {
            UUIDs.serviceBLE4.equals(it.uuid)
        } != null
        val isBLE5 = services.firstOrNull {
            UUIDs.serviceBLE5.equals(it.uuid)
        } != null
        return if (isBLE4) {
            BLEVersion.v4
        } else if (isBLE5) {
            BLEVersion.v5
        } else {
            null
        }
    }

    @Suppress("DEPRECATION")
    override fun onDescriptorWrite(
        gatt: BluetoothGatt?,
        descriptor: BluetoothGattDescriptor?,
        status: Int
    ) {
        // A failed descriptor write goes through connectFailed, whether it was enabling or
        // disabling.
        if (status != BluetoothGatt.GATT_SUCCESS || gatt == null || gatt.services == null) {
            return connectFailed("Registering Indicate/Notification NOT successful")
        }
        // ByteArray == compares identity, not contents, so this is true only when descriptor.value
        // is the very constant array that changeIndicate assigned.
        val didEnableIndicate = descriptor?.value == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE ||
                descriptor?.value == BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        if (didEnableIndicate) {
            Logger.debug("Registered Indicate/Notification")
        } else {
            Logger.debug("Unregistered Indicate/Notification")
        }
        didChangeNotification?.invoke(didEnableIndicate)
    }

    /**
     * Enabling writes ENABLE_INDICATION_VALUE and disabling writes DISABLE_NOTIFICATION_VALUE to
     * the CCCD; the result arrives later through onDescriptorWrite, which runs the one-shot
     * handler set here.
     */
    fun changeIndicate(enable: Boolean, bleVersion: BLEVersion, didChangeNotification: (Boolean) -> Unit) : Boolean {
        val indicateDescriptor = getIndicateDescriptor(bleVersion)
        val indicateCharacteristic = getCharacteristic(
            UUIDs.indicate(bleVersion).uuid,
            bleVersion
        )
        if (indicateDescriptor == null || indicateCharacteristic == null) {
            return false
        }
        this.didChangeNotification = {
            this.didChangeNotification = null
            didChangeNotification(it)
        }
        // Enables local delivery to onCharacteristicChanged; the descriptor write below tells the
        // device to send indications.
        gatt?.setCharacteristicNotification(indicateCharacteristic, enable)
        indicateDescriptor.value = if (enable) {
            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        } else {
            BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
        }
        return gatt?.writeDescriptor(indicateDescriptor) ?: false
    }

    override fun onCharacteristicChanged(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?
    ) {
        if (characteristic == null) {
            Logger.error(BLEErrorTypes.read, "Characteristic invalid while reading changed value")
            return
        }
        // Each incoming value is handed to MessageCentral.
        MessageCentral.onMessage(characteristic.value)
    }

    fun setMTUToMax(didChangeMTU: (Int) -> Unit) {
        // Unlike the other wrappers, this one clears itself after calling the caller, so a
        // setMTUToMax made inside that callback would be cleared at once.
        this.didChangeMTU = { mtu ->
            didChangeMTU(mtu)
            this.didChangeMTU = null
        }
        // Requests 247 with the current settings; the negotiated value, which can be lower, comes
        // back through onMtuChanged.
        val didSuccessfullyRequest = gatt?.requestMtu(MAX_MTU_SIZE)
        Logger.debug("Requested MTU change success: $didSuccessfullyRequest")
    }

    override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
        // A failed MTU change is handled as a connection failure, which closes the client.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            connectFailed("MTU change NOT successful")
            return
        }
        Logger.debug("MTU changed to $mtu")
        didChangeMTU?.invoke(mtu)
    }

    /**
     * A pending write is checked only in with-response mode; with writeWithResponse false, calls
     * are not serialized here and each replaces didWrite.
     */
    fun write(message: Message, writeType: Int? = null, delayedWrite: Boolean = false, didWrite: (() -> Unit)? = null) {
        if (writeWithResponse && this.didWrite != null) {
            Logger.error(BLEErrorTypes.write, "Already writing. MUST WAIT! Tried writing ${message.messageId}")
            return
        }
        val bleVersion = deviceData?.bleVersion
        if (bleVersion == null) {
            Logger.error(BLEErrorTypes.connection, "Unknown deviceData or bleVersion. Disconnected?")
            return
        }
        val characteristic =
            getCharacteristic(UUIDs.write(bleVersion).uuid, bleVersion)
        if (characteristic == null) {
            Logger.error(BLEErrorTypes.write, "Write failed, write characteristic missing")
            return
        }
        this.didWrite = {
            this.didWrite = null
            didWrite?.invoke()
        }
        // For example, delayedWrite true waits 100 ms on v4 and 4 ms on v5; delayedWrite false
        // always gives 0.
        val writeDelay: Long = if (delayedWrite && deviceData?.bleVersion == BLEVersion.v4) {
            100
        } else if (delayedWrite && deviceData?.bleVersion == BLEVersion.v5) {
            4
        } else {
            0
        }
        val verifiedWriteType = writeType ?: this.writeType
        // Runs on the main looper after the delay and reads the client again then, so a disconnect
        // during the delay only logs "Not connected".
        Handler(Looper.getMainLooper()).postDelayed({
            val gatt = this.gatt
            if (gatt != null) {
                @Suppress("DEPRECATION")
                characteristic.writeType = verifiedWriteType
                @Suppress("DEPRECATION")
                characteristic.value = message.data
                @Suppress("DEPRECATION")
                gatt.writeCharacteristic(characteristic)
            } else {
                Logger.error(BLEErrorTypes.connection, "Not connected")
            }
        }, writeDelay)
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?,
        status: Int
    ) {
        // didWrite runs even on failure, so the caller is released either way.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Logger.error(BLEErrorTypes.write, "Writing failed with status $status")
        }
        didWrite?.invoke()
    }

    /**
     * Order matters: didDisconnect is cleared first so only a handler armed by the callbacks below
     * runs at the end, and the error is logged only when no handler will receive it.
     */
    internal fun connectFailed(message: String) {
        devicesModel.reset()
        didDisconnect = null
        val error = BLEError(BLEErrorTypes.connection, message)
        if (didConnect == null && didDisconnectUnexpectedly == null) {
            Logger.error(error)
        }
        didConnect?.invoke(null, error)
        didConnect = null
        didDisconnectUnexpectedly?.invoke(error)
        didDisconnectUnexpectedly = null
        // A closed client reports no disconnect, so one that the callbacks above armed, such as
        // an abort's reset, ends here.
        didDisconnect?.invoke()
        privateGatt?.close()
        privateGatt = null
    }

    private fun getService(bleVersion: BLEVersion): BluetoothGattService? {
        // A missing service is treated as a failed connection, so a lookup from write or
        // changeIndicate can end the connection as a side effect.
        val service = gatt?.getService(UUIDs.service(bleVersion).uuid)
        if (service == null) {
            connectFailed("Service not found")
        }
        return service
    }

    private fun getCharacteristic(uuid: UUID, bleVersion: BLEVersion): BluetoothGattCharacteristic? {
        val characteristic = getService(bleVersion)?.getCharacteristic(uuid)
        if (characteristic == null) {
            Logger.error(BLEErrorTypes.connection, "Characteristic not found $uuid")
        }
        return characteristic
    }

    private fun getIndicateDescriptor(bleVersion: BLEVersion): BluetoothGattDescriptor? {
        val characteristic = getCharacteristic(
            UUIDs.indicate(bleVersion).uuid,
            bleVersion
        )
        // This is the CCCD of the indicate characteristic, which changeIndicate looks up a second
        // time.
        val descriptor = characteristic?.getDescriptor(UUIDs.cccd.uuid)
        if (descriptor == null) {
            Logger.error(BLEErrorTypes.connection, "Descriptor not found")
        }
        return descriptor
    }

    fun setDeviceInfoForConnectedDevice(info: UByteArray) {
        // The !! throws NullPointerException when deviceData is null, i.e. before a successful
        // connect or after a disconnect.
        deviceData!!.info = info
    }

    fun setPasswordForConnectedDevice(password: ByteArray) {
        deviceData!!.password = password
    }

    fun getPasswordForConnectedDevice(): ByteArray? {
        return deviceData?.password
    }

    /**
     * Uses the logging getter, so calling this while disconnected logs an error and returns null.
     */
    fun getAddressForConnectedDevice(): String? {
        return gatt?.device?.address
    }

    fun getDeviceData(): DeviceData? {
        return deviceData
    }

    fun getDidDisconnectUnexpectedly(): ((BLEError) -> Unit)? {
        return didDisconnectUnexpectedly
    }

    fun getBLEVersionForConnectedDevice(): BLEVersion? {
        return deviceData?.bleVersion
    }

    /**
     * Sets the handler as given, without the cleanup wrapper that connect installs.
     */
    fun setDidDisconnectUnexpectedly(didDisconnectUnexpectedly: (BLEError) -> Unit) {
        this.didDisconnectUnexpectedly = didDisconnectUnexpectedly
    }
}
