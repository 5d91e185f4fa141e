/*
 * Drives a firmware update over BLE as a numbered state machine. Each step in process sends a
 * downlink message or runs a nested exchange, and then that exchange's callback or the device's
 * reply in onMessage calls next to move on. Later steps read mutable fields that earlier steps
 * fill in (version, MTU, package list, packageIndex), so the steps only work in the Steps order.
 * The firmware is cut into padded, index-prefixed packages sized by BLE version and negotiated
 * MTU. They are sent one per write callback and rewound when the device reports the last package
 * it received correctly. After the finish message the device is reconnected, asked whether the
 * application runs, and reset.
 */
package com.welbenix.bledevicemanager.MessageExchange

import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.welbenix.bledevicemanager.ble.BLEManager
import com.welbenix.bledevicemanager.ble.Message
import com.welbenix.bledevicemanager.enums.BLEVersion
import com.welbenix.bledevicemanager.enums.DownlinkMessageId
import com.welbenix.bledevicemanager.enums.TruthValues
import com.welbenix.bledevicemanager.enums.UplinkMessageId
import com.welbenix.bledevicemanager.extensions.toArray1
import com.welbenix.bledevicemanager.extensions.toArray2
import com.welbenix.bledevicemanager.extensions.toArray4
import com.welbenix.bledevicemanager.extensions.toInt2
import com.welbenix.bledevicemanager.util.BLEError
import com.welbenix.bledevicemanager.util.Logger
import java.util.LinkedList
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * onProgress receives a StatusMessages name and a fraction: transfer progress runs from 0 to 0.97,
 * and the closing steps report 0.97, 0.98 and 0.99. didDisconnect is called only after the final
 * reset succeeds.
 */
class FirmwareExchange (
    val firmwareData: ByteArray,
    val context: Context,
    val onProgress: (String, Double) -> Unit,
    val didDisconnect: () -> Unit,
    onCompletion: (UByteArray, BLEError?) -> Unit
): MessageExchange(onCompletion) {

    //region Internal Properties
    private enum class StatusMessages {
        started,
        wentToBootloader,
        reconnected,
        readyForUpdate,
        sentHeader,
        sentPackage,
        transferFinish,
        goBackToApplication;

        /**
         * The enum's default toString, so onProgress receives the constant's name, such as
         * "started".
         */
        val message:String get() { return this.toString() }
    }

    /**
     * The step values match the order in which process handles them. Callbacks and onMessage pass
     * the step just finished to next, and the two-argument form names the step to run instead.
     */
    private enum class Steps(val step: Int) {
        checkBootloaderState(0),
        goToBootloader(1),
        reconnectBefore(2),
        increaseMTU(3),
        isReadyForFirmwareData(4),
        sendUpdateHeader(5),
        prepareTransfer(6),
        transferData(7),
        sendFinishTransfer(8),
        reconnectAfter(9),
        checkIfOk(10),
        reset(11)
    }

    /**
     * Index into packages of the package being written; the write callback advances it and resend
     * requests in onMessage move it back.
     */
    private var packageIndex: Int =0
    /**
     * Set in the first step and read by every later step that sizes or sends packages.
     */
    private var bleVersion: BLEVersion?=null
    /**
     * Built in prepareTransfer together with messageId, which picks the BLE4 or BLE5 data packet
     * id.
     */
    private var packages: List<ByteArray>?=null
    private var messageId: DownlinkMessageId?=null
    /**
     * The manager's disconnect handler, saved before it is replaced with abort, so it can be
     * handed to ConnectExchange when a BLE4 device is reconnected.
     */
    private var didDisconnectUnexpectedly: ((BLEError) -> Unit)?=null
    /**
     * Kept with password for the full reconnect used for BLE4 after the transfer, when the device
     * has dropped the link.
     */
    private var address: String?=null
    private var password:ByteArray?=null
    /**
     * 23 is the default ATT MTU; it stays in effect until setMTUToMax reports the negotiated
     * value.
     */
    private var mtu:Int =23

    //endregion
    //region Public Properties
    override var messageIds: List<UplinkMessageId> = listOf(
        UplinkMessageId.startingBootloader,
        UplinkMessageId.readyForFirmwareUpdate,
        UplinkMessageId.firmwareHeaderReceived,
        UplinkMessageId.lastCorrectFirmwareData,
        UplinkMessageId.lastCorrectFirmwareDataBLE5,
        UplinkMessageId.firmwareTransferCorrect,
        UplinkMessageId.appIsRunning
    )

    //endregion
    //region Protocol Functions
    override fun process(step: Int) {

        // Collects everything the later reconnects need before the device drops the link; any
        // missing value aborts before anything is written.
        if (step == Steps.checkBootloaderState.step)
        {
            onProgress(StatusMessages.started.message, 0.0)
            // Paired with stopStopwatch after the last package and after the reset.
            startStopwatch()

            // Read here because setDidDisconnectUnexpectedly below overwrites it.
            didDisconnectUnexpectedly = BLEManager.getDidDisconnectUnexpectedly()

            if (didDisconnectUnexpectedly == null) {
                return abort("didDisconnectUnexpectedly not set during reconnect")
            }

            address = BLEManager.getAddressForConnectedDevice()
            password = BLEManager.getPasswordForConnectedDevice()

            if ((password == null) || (address == null))  {
                return abort("Password or device address is invalid")
            }

            val bleVersion = BLEManager.getBLEVersionForConnectedDevice()
            if (bleVersion == null) {
                return abort("BLE-Version unknown")
            } else {
                this.bleVersion = bleVersion
            }

            // we handle disconnect events
            BLEManager.setDidDisconnectUnexpectedly { error -> abort(error)}

            // Decides whether the bootloader switch and the first reconnect can be skipped.
            checkBootloaderState()

        }
        else if (step == Steps.goToBootloader.step)
        {
            // The device answers with startingBootloader, which onMessage turns into the next
            // step.
            BLEManager.write(
                Message(DownlinkMessageId.goToBootloader, ByteArray(0)),
                delayedWrite=true
            )
        }
        else if (step == Steps.reconnectBefore.step)
        {
            // The device restarts into the bootloader, so the link is rebuilt before continuing; a
            // reconnect error aborts the whole update.
            val onCompletion: (UByteArray, BLEError?) -> Unit = { data, error ->
               if (error != null) {
                   abort(error)
               } else {
                   Logger.debug("Reconnected")
                   onProgress(StatusMessages.reconnected.message, 0.0)
                   next(Steps.reconnectBefore.step)
               }
            }
            ReconnectExchange(context,true, onCompletion).run()
        }
        else if (step == Steps.increaseMTU.step)
        {
            // The stored MTU feeds payloadSizePerPackageBLE5 in the header and prepareTransfer
            // steps.
            BLEManager.setMTUToMax { mtu ->
                this.mtu = mtu
                next(Steps.increaseMTU.step)
            }
        }
        else if (step == Steps.isReadyForFirmwareData.step)
        {
            // The readyForFirmwareUpdate reply advances from this step.
            BLEManager.write(
                Message(DownlinkMessageId.isReadyForFirmwareUpdate, ByteArray(0)),
                delayedWrite=true
            )
        }
        else if (step == Steps.sendUpdateHeader.step)
        {
            // The header carries the firmware size rounded up to whole packages, the same total
            // the padded packages add up to, as four bytes.
            val firmwareSize = ceiledFirmwareSize(firmwareData.size, bleVersion!!)
            BLEManager.write(
                Message(DownlinkMessageId.firmwareUpdateHeader, firmwareSize.toArray4()),
                delayedWrite=true
            )
        }
        else if (step == Steps.prepareTransfer.step)
        {
            // Both versions are handled, so the null check below only fires if no version was
            // stored.
            bleVersion?.let {
                when (it) {
                    BLEVersion.v4 -> {
                        packages = this.firmwareDataPackagesBLE4()
                        messageId = DownlinkMessageId.firmwareDatePacket
                    }
                    BLEVersion.v5 -> {
                        packages = this.firmwareDataPackagesBLE5()
                        messageId = DownlinkMessageId.firmwareDatePacketBLE5
                    }
                }
            }
            if ((packages == null) || (messageId == null)) {
                abort("Invalid packages or message before firmware data transfer")
            } else {
                next(Steps.prepareTransfer.step)
            }
        }
        else if (step == Steps.transferData.step)
        {
            // One package per pass; the completion callback either repeats this step for the next
            // index or leaves it after the last package.
            val bytes = packages!![packageIndex]

            BLEManager.write(
                Message(messageId!!, bytes),
                writeType=if (bleVersion==BLEVersion.v4) BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT else null,
                delayedWrite=(bleVersion!=BLEVersion.v4)
            ) {
                // Don't report every single package, only about 200 progress updates in total
                val reportInterval = maxOf(1, packages!!.count()/200)
                // Example: 5000 packages give an interval of 25, so every 25th index is reported;
                // below 400 packages the interval is 1 and every package is reported.
                if (packageIndex % reportInterval == 0) {
                    // Scaled to 0.97 to leave room for the finish and reconnect reports; index
                    // 2500 of 5000 reports 0.485.
                    val progress = (packageIndex.toDouble() / packages!!.count().toDouble()) * 0.97
                    onProgress(StatusMessages.sentPackage.message, progress)
                    Logger.debug("Sending Firmware package $packageIndex, size ${bytes.count()}")
                }

                // The second argument repeats transferData instead of moving on to the finish
                // step.
                if (packageIndex < packages!!.count() - 1) {
                    packageIndex++
                    next(Steps.transferData.step, Steps.transferData.step)
                } else {
                    stopStopwatch()
                    Logger.debug("Sent all firmware packages")
                    next(Steps.transferData.step)
                }
            }

        }
        else if (step == Steps.sendFinishTransfer.step)
        {
            // A BLE4 device drops the link after the finish message, and that disconnect advances
            // the exchange. The step check keeps the disconnect and a firmwareTransferCorrect
            // reply from both advancing it.
            if (bleVersion!! == BLEVersion.v4) {
                BLEManager.expectDisconnect {
                    Logger.debug("Device triggered disconnect")
                    if (this.step == Steps.sendFinishTransfer.step)
                    {
                        next(Steps.sendFinishTransfer.step)
                    }
                }
            }

            Logger.debug("Will send finish")
            BLEManager.write(
                Message(DownlinkMessageId.firmwareTransferFinish, ByteArray(0)),
                delayedWrite=true
            ) {
                onProgress(StatusMessages.transferFinish.message, 0.97)
                Logger.debug("Sent transfer finish message")
            }
        }
        else if (step == Steps.reconnectAfter.step)
        {
            onProgress(StatusMessages.goBackToApplication.message, 0.98)

            val onCompletion: (UByteArray, BLEError?) -> Unit = { data, error ->
                if (error != null) {
                    abort(error)
                } else {
                    Logger.debug("Reconnected and continuing")
                    onProgress(StatusMessages.goBackToApplication.message, 0.99)
                    next(Steps.reconnectAfter.step)
                }
            }

            // BLE5 uses ReconnectExchange. BLE4 waits 7500 ms on the main looper, then runs a full
            // ConnectExchange with the address, password and original disconnect handler saved in
            // the first step.
            bleVersion?.let {
                when (it) {
                    BLEVersion.v5 -> {

                    ReconnectExchange(context, false, onCompletion).run()
                }
                    BLEVersion.v4-> {
                        val handler = Handler(Looper.getMainLooper())
                        handler.postDelayed({

                            ConnectExchange(
                                address!!,
                                listOf(password!!),
                                context,
                                onCompletion = onCompletion,
                                didDisconnectUnexpectedly = didDisconnectUnexpectedly!!
                            ).run()

                        }, 7500)

                    }
                }
            }

        }
        else if (step == Steps.checkIfOk.step)
        {
            // The appIsRunning reply advances from this step.
            BLEManager.write(
                Message(DownlinkMessageId.isAppRunning, ByteArray(0)),
                delayedWrite=true
            )
        }
        else if (step == Steps.reset.step)
        {
            // The update counts as complete only after a successful reset: timer log,
            // didDisconnect, then done with an empty payload.
            ResetExchange { data, error ->
                if (error != null) {
                    abort(error)
                } else {
                    stopStopwatch()
                    didDisconnect()
                    Logger.debug("Firmware Update successfull")
                    done(UByteArray(0), Steps.reset.step)
                }
            }.run()
        }
        else
        {
            abort("Invalid step $step")
        }
    }

    /**
     * Dispatches device replies; each id in messageIds has its own branch, and any other id
     * aborts. Each positive reply passes the step it answers to next.
     */
    override fun onMessage(id: UplinkMessageId, payload: UByteArray) {
        if (id == UplinkMessageId.startingBootloader)
        {
            // isYes already aborts on an empty payload before this branch runs.
            if (!isYes(payload))
            {
                abort("Going to bootloader failed")
            }
            else
            {
                Logger.debug("Device going to bootloader")
                onProgress(StatusMessages.wentToBootloader.message, 0.0)
                next(Steps.goToBootloader.step)
            }
        }
        else if (id == UplinkMessageId.readyForFirmwareUpdate)
        {
            if (!isYes(payload))
            {
                abort("Device not ready for firmware update (or update header failed)")
            }
            else
            {
                Logger.debug("Device is ready for firmware update")
                onProgress(StatusMessages.readyForUpdate.message, 0.0)
                next(Steps.isReadyForFirmwareData.step)
            }
        }
        else if (id == UplinkMessageId.firmwareHeaderReceived)
        {
            if (!isYes(payload))
            {
                abort("Firmware update header was NOT ok")
            }
            else
            {
                Logger.debug("Firmware update header is ok")
                onProgress(StatusMessages.sentHeader.message, 0.0)
                next(Steps.sendUpdateHeader.step)
            }
        }
        else if (id == UplinkMessageId.lastCorrectFirmwareData)
        {
            Logger.debug("Package lost during transmission, device requested retransmission")

            // The rewind masks the difference so it survives the low byte wrapping. Example: at
            // index 300 the device reports 40; (300 − 40) and 0xFF is 4, so packageIndex becomes
            // 296, whose low byte is 40. No next call here: the pending write callback carries on
            // from the rewound index.
            if (payload.size < 1) {
                abort("Invalid resend request by device")
                return
            }

            // the device only reports the lower 8 bits of the package index, which is at or before the current one
            packageIndex -= (packageIndex - payload[0].toInt()) and 0xFF
        }
        else if (id == UplinkMessageId.lastCorrectFirmwareDataBLE5)
        {
            Logger.debug("Package lost during transmission, device requested retransmission")

            // Same rewind with a two-byte index and a 0xFFFF mask; a report equal to the low 16
            // bits of packageIndex leaves it unchanged.
            if (payload.size < 2) {
                abort("Invalid resend request by device")
                return
            }

            // the device only reports the lower 16 bits of the package index, which is at or before the current one
            packageIndex -= (packageIndex - payload.sliceArray(0..1).toInt2()) and 0xFFFF
        }
        else if (id == UplinkMessageId.firmwareTransferCorrect)
        {
            if (!isYes(payload))
            {
                abort("Firmware transfer finish was NOT ok")
            }
            else
            {
                Logger.debug("Firmware transfer finish was ok")
                // The guard is needed because on BLE4 the expected disconnect may already have
                // moved past sendFinishTransfer.
                if (step == Steps.sendFinishTransfer.step) {
                    next(Steps.sendFinishTransfer.step)
                }
            }
        }
        else if (id == UplinkMessageId.appIsRunning)
        {
            if (!isYes(payload))
            {
                abort("Firmware is NOT running ok")
            }
            else
            {
                Logger.debug("Firmware is running ok")
                onProgress(StatusMessages.goBackToApplication.message, 0.0)
                next(Steps.checkIfOk.step)
            }
        }
        else {
            abort("Invalid message ${id}")
        }

    }

    //endregion
    //region Public Functions
    fun checkBootloaderState() {
        // Already in the bootloader: jump straight to increaseMTU, skipping goToBootloader and
        // reconnectBefore. Otherwise continue at goToBootloader.
        val proceedWithBootloader: (Boolean) -> Unit = { isInBootloader ->
            if (isInBootloader)
            {
                Logger.debug("We are in Bootloader")
                next(Steps.checkBootloaderState.step, Steps.increaseMTU.step)
            } else {
                Logger.debug("Go to Bootloader")
                next(Steps.checkBootloaderState.step)
            }
        }

        // Cached device data is used when it has the flag; otherwise GetInfoExchange fetches it,
        // and a flag still missing afterwards counts as not in the bootloader.
        val isInBootloader = BLEManager.getDeviceData()?.isInBootloader

        if (isInBootloader != null) {
            proceedWithBootloader(isInBootloader)
        } else {
            val onCompletion: (UByteArray, BLEError?) -> Unit = { data, error ->
                if (error != null) {
                    abort(error)
                } else {
                    proceedWithBootloader(BLEManager.getDeviceData()?.isInBootloader == true)
                }
            }
            GetInfoExchange(onCompletion).run()
        }
    }

    /**
     * An empty payload aborts the exchange and returns false; otherwise only the first byte
     * decides.
     */
    fun isYes(payload: UByteArray): Boolean {
        if (payload.size < 1) {
            this.abort()
            return false
        }

        return TruthValues.isOk(payload[0])
    }

    fun ceiledFirmwareSize (firmwareSize: Int, bleVersion: BLEVersion): Int {
        val maxPackageSize = when (bleVersion) {
            BLEVersion.v4->BLEManager.MAX_PACKAGE_SIZE_BLE4
            BLEVersion.v5->payloadSizePerPackageBLE5()
        }

        // Example: 1000 bytes with 240-byte packages gives ceil(4.17) = 5 packages, so 1200.
        return (kotlin.math.ceil(firmwareSize.toDouble() / maxPackageSize.toDouble()) * maxPackageSize.toDouble()).roundToInt()
    }

    // BLE5 payload size = MTU - opcode & attribute handle - BLE5 counter bytes, aligned to 16 bytes
    fun payloadSizePerPackageBLE5(): Int {
        // Example: MTU 23 leaves 18 bytes, rounded down to 16. MTU 247 leaves 242, giving 240
        // unless MAX_PACKAGE_SIZE_BLE5 is smaller.
        val mtuWithoutOverhead = mtu - 3
        val packageSize = min(mtuWithoutOverhead - 2, BLEManager.MAX_PACKAGE_SIZE_BLE5)
        val rest = packageSize % 16

        return packageSize - rest
    }

    fun firmwareDataPackagesBLE4():List<ByteArray>
    {
        return firmwareDataPackages(BLEManager.MAX_PACKAGE_SIZE_BLE4, ::firmwareDataPackageBLE4)
    }

    fun firmwareDataPackagesBLE5():List<ByteArray>
    {
        return firmwareDataPackages(payloadSizePerPackageBLE5(), ::firmwareDataPackageBLE5)
    }

    fun firmwareDataPackageBLE4(index:Int, payload:ByteArray):ByteArray
    {
        // A one-byte package index in front of the payload.
        return index.toArray1() + payload
    }

    fun firmwareDataPackageBLE5(index:Int, payload:ByteArray):ByteArray
    {
        // A two-byte index, matching the 2 bytes payloadSizePerPackageBLE5 reserves.
        return index.toArray2() + payload
    }

    fun firmwareDataPackages(payloadPerPackage:Int, dataPackage:(Int, ByteArray) -> ByteArray):List<ByteArray>
    {
        // Empty firmware yields zero packages and an empty list.
        val packages = kotlin.math.ceil(firmwareData.count().toDouble() / payloadPerPackage.toDouble()).toInt()
        val result = LinkedList<ByteArray>()

        for (i in 0..packages-1)
        {
            val start = i * payloadPerPackage
            val end = min(start + payloadPerPackage, firmwareData.count())
            var payload = firmwareData.slice(start..end-1).toByteArray()

            // pad the last package with 0xFF
            if (payload.count() < payloadPerPackage)
            {
                val missingBytes = payloadPerPackage - payload.count()
                // Example: 1000 bytes at 240 per package gives five packages, the last 40 bytes
                // plus 200 bytes of 0xFF, so the total equals ceiledFirmwareSize.
                payload += ByteArray(missingBytes, {index-> 0xFF.toByte()})
            }

            result.add(dataPackage(i, payload))
        }

        return result
    }

    /**
     * Whole seconds since the epoch; stopStopwatch logs 125 elapsed seconds as 2 min 5 sec.
     */
    private var startTime:Long =0
    fun startStopwatch()
    {
        startTime = System.currentTimeMillis() / 1000
    }

    fun stopStopwatch()
    {
        val endTime = System.currentTimeMillis() / 1000
        val elapsedTime = endTime - startTime
        val elapsedMinutes = elapsedTime / 60
        val elapsedSeconds = elapsedTime % 60
        Logger.debug("TIMER: Elapsed time: $elapsedMinutes min $elapsedSeconds sec")
    }
    //endregion
}
