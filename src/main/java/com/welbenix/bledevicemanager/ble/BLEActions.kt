/*
 * Turns BLEManager and the message-exchange classes into callback-based device operations for a
 * UI: scanning, connecting with a password prompt, disconnecting, reading info and settings,
 * firmware update and image management. A single boolean flag lets only one exchange run at a
 * time. Most operations call block() first and give up if it returns true. Their completion
 * callbacks call release(). Scanning registers a LiveData observer on the main looper, and a
 * delayed task ends the scan after SCAN_TIME milliseconds.
 */
package com.welbenix.bledevicemanager.ble

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.widget.EditText
import androidx.lifecycle.Observer
import com.welbenix.bledevicemanager.MessageExchange.ConnectExchange
import com.welbenix.bledevicemanager.MessageExchange.DeleteImageExchange
import com.welbenix.bledevicemanager.MessageExchange.FirmwareExchange
import com.welbenix.bledevicemanager.MessageExchange.GetImageCodesExachange
import com.welbenix.bledevicemanager.MessageExchange.GetInfoExchange
import com.welbenix.bledevicemanager.MessageExchange.GetSettingsExchange
import com.welbenix.bledevicemanager.MessageExchange.ResetExchange
import com.welbenix.bledevicemanager.MessageExchange.ResetParametersExchange
import com.welbenix.bledevicemanager.MessageExchange.SetSettingsExchange
import com.welbenix.bledevicemanager.MessageExchange.StoreImageExchange
import com.welbenix.bledevicemanager.enums.BLEErrorTypes
import com.welbenix.bledevicemanager.enums.DownlinkMessageId
import com.welbenix.bledevicemanager.extensions.toInt2
import com.welbenix.bledevicemanager.util.BLEError
import com.welbenix.bledevicemanager.util.Logger
import kotlin.UByteArray

class BLEActions(val context: Context) {

    /**
     * True from a successful block() until a completion or disconnect callback calls release();
     * the heartbeat and every guarded operation check it.
     */
    private var blocking: Boolean = false

    /**
     * Kept as a field so a new scan can cancel the timeout still pending from an earlier scan.
     */
    private val scanTimeoutHandler = Handler(Looper.getMainLooper())
    /**
     * The latest scan's observer, kept so the next scan can unregister it before registering its
     * own.
     */
    private var scanObserver: Observer<List<BLEDevice>>? = null
    /**
     * In milliseconds: 20000 ms is 20 seconds.
     */
    private val SCAN_TIME: Long = 20000

    fun initBle() {
        BLEManager.initBLE()
    }

    /**
     * didDiscoverDevice receives the whole current device list on every LiveData change.
     * didStopScanning receives null after the timeout, or an error when Bluetooth is off.
     */
    fun scanForDevices(
        didDiscoverDevice: (List<BLEDevice>) -> Unit,
        didStopScanning: (bleError: BLEError?) -> Unit
    ) {
        // With Bluetooth off, the error is reported at once and nothing is started or registered.
        if (!BLEManager.isBLEEnabled()) {
            didStopScanning(BLEError(BLEErrorTypes.scan, "blePoweredOff"))
            return
        }
        BLEManager.resetBLE()
        // Clearing the busy flag here means that starting a scan lets the next guarded operation
        // run, even if an earlier exchange never completed.
        release()

        // Observe scanned devices
        val observer = Observer<List<BLEDevice>> { devices ->
            didDiscoverDevice(devices)
        }

        // observeForever must be called on the main thread, so registration and scan start are
        // posted to the main looper.
        // An earlier scan's observer is removed here, and its timeout below.
        Handler(Looper.getMainLooper()).post {
            scanObserver?.let { BLEManager.devicesModel.bleDevices.removeObserver(it) }
            scanObserver = observer
            BLEManager.devicesModel.bleDevices.observeForever(observer)
            BLEManager.startScanning()
        }

        // Stop scanning after 20 seconds
        scanTimeoutHandler.removeCallbacksAndMessages(null)
        // Only the newest scan's timeout can fire, because earlier ones were removed just above.
        // It stops the scan, reports a normal end and unregisters this scan's observer.
        scanTimeoutHandler.postDelayed({
            BLEManager.stopScanning()
            didStopScanning(null)
            BLEManager.devicesModel.bleDevices.removeObserver(observer)
        }, SCAN_TIME)
    }

    /**
     * Does not call didStopScanning or remove the observer; only the scan timeout does those.
     */
    fun stopScanning() {
        BLEManager.stopScanning()
    }

    /**
     * When busy, it returns without calling either callback, so the caller gets no reply.
     */
    fun connect(
        deviceId: String,
        passwords: List<ByteArray>,
        activity: Activity,
        alertTitle: String,
        alertMessage: String,
        alertOkButton: String,
        alertAbortButton: String,
        didConnectWithInfo: (info: UByteArray, error: BLEError?) -> Unit,
        didDisconnectUnexpectedly: (error: BLEError) -> Unit
    ) {
        if (block()) {
            return
        }

        BLEManager.stopScanning()

        // Frees the busy flag before passing the device info bytes and any error to the caller.
        val onCompletion = { data: UByteArray, e: BLEError? ->
            release()
            didConnectWithInfo(data, e)
        }

        // Prepare AlertDialog for asking the user for the password
        val askForPassword: (() -> Unit, (ByteArray) -> Unit) -> Unit = { abort: () -> Unit, didGetPassword: (password: ByteArray) -> Unit ->
            Handler(Looper.getMainLooper()).post {
                // Built inside the posted block because views and dialogs must be created on the
                // main thread.
                val input = EditText(activity)
                input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD // Hide text (show dots)
                AlertDialog.Builder(activity)
                    .setTitle(alertTitle)
                    .setMessage(alertMessage)
                    .setView(input)
                    .setNegativeButton(alertAbortButton) { dialog, _ ->
                        abort()
                    }
                    // Back key or a touch outside the dialog gives up as well.
                    .setOnCancelListener { abort() }
                    .setPositiveButton(alertOkButton) { dialog, _ ->
                        val enteredText = input.text.toString()
                        // The OK button passes the typed text as bytes. Cancel, back or an outside
                        // touch calls abort instead.
                        val enteredBytes = enteredText.stringToByteArray()
                        didGetPassword(enteredBytes)
                    }
                    .show()
            }
        }

        // Prepare the function to be activate when the device disconnects unexpectedly
        val onDisconnect = { error: BLEError ->
            release()
            didDisconnectUnexpectedly(error)
        }

        // The exchange tries the given passwords and can call askForPassword. It ends through
        // onCompletion, or through onDisconnect if the link drops.
        ConnectExchange(deviceId, passwords, context, askForPassword, onCompletion, onDisconnect).run()
    }

    /**
     * Each character's code is cut to its low 8 bits: 'A' (65) becomes 65, while a code of 256
     * becomes 0.
     */
    private fun String.stringToByteArray(): ByteArray {
        return this.map { it.code.toByte() }.toByteArray()
    }

    /**
     * When busy, it returns without calling didDisconnect.
     */
    fun disconnect(didDisconnect: () -> Unit) {
        if (block()) {
            return
        }

        // An error from the reset exchange is only logged. The flag is released and didDisconnect
        // runs either way.
        ResetExchange { _, e: BLEError? ->
            if (e != null)
                Logger.error(e)
            release()
            didDisconnect()
        }.run()
    }

    /**
     * Writes one message directly, without taking the flag, and is skipped while an exchange holds
     * it.
     */
    fun heartBeat() {
        if (!blocking) {
            val message = Message(DownlinkMessageId.heartBeat)
            BLEManager.write(message)
        }
    }

    /**
     * When busy, the caller gets null details with a busy error.
     */
    fun getDeviceInfo(didGetInfo: (details: UByteArray?, bleError: BLEError?) -> Unit) {
        if (block()) {
            didGetInfo(null, BLEError(BLEErrorTypes.busy, null))
            return
        }

        GetInfoExchange { details: UByteArray, error: BLEError? ->
            release()
            didGetInfo(details, error)
        }.run()
    }

    fun updateFirmware(
        firmwareData: ByteArray,
        onProgress: (String, Double) -> Unit,
        didDisconnect: () -> Unit,
        didUpdate: (response: UByteArray?, error: BLEError?) -> Unit
    ) {
        if (block()) {
            didUpdate(null, BLEError(BLEErrorTypes.busy, null))
            return
        }

        // onProgress and didDisconnect pass straight to the exchange. Only the final callback
        // releases the flag.
        FirmwareExchange(firmwareData, context, onProgress, didDisconnect) { response: UByteArray, error: BLEError? ->
            release()
            didUpdate(response, error)
        }.run()
    }

    fun getSettingValues(
            settingKeys: List<Int>,
            didGetSettingValues: (settingValues: Map<Int, UByteArray>?, bleError: BLEError?) -> Unit
    ) {
        if (block()) {
            didGetSettingValues(null, BLEError(BLEErrorTypes.busy, null))
            return
        }

        // Filled one key at a time by function. A key reported twice keeps its last value.
        val values = HashMap<Int, UByteArray>()
        val function = { key: Int, value: UByteArray ->
            values[key] = value
        }
        // Passes the map even with an error, so it may be partial. The caller runs before
        // release(), so an operation started from inside it is refused as busy.
        val done = { _: UByteArray?, e: BLEError? ->
            didGetSettingValues(values, e)
            release()
        }

        GetSettingsExchange(settingKeys, function, done).run()
    }

    fun setSettingValues(
            settingValues: List<Pair<Int, ByteArray>>,
            didSetSettingValues: (bleError: BLEError?) -> Unit
    ) {
        if (block()) {
            didSetSettingValues(BLEError(BLEErrorTypes.busy, null))
            return
        }

        // The response bytes are ignored; only the error reaches the caller.
        val done = { _: UByteArray, e: BLEError? ->
            release()
            didSetSettingValues(e)
        }

        SetSettingsExchange(settingValues, done).run()
    }

    fun getImageCodes(didGetImageIds: (imageIds: List<Int>?, bleError: BLEError?) -> Unit) {
        if (block()) {
            didGetImageIds(null, BLEError(BLEErrorTypes.busy, null))
            return
        }

        // Codes may arrive in several batches, and each batch is appended in order.
        val imageCodes = arrayListOf<Int>()
        val function: (List<Int>) -> Unit = { newImageCodes: List<Int> ->
            imageCodes.addAll(newImageCodes)
        }
        val done = { bytes: UByteArray, bleError: BLEError? ->
            release()
            // The response holds the expected number of image codes
            val expectedNumImageCodes = if(bytes.size < 2) -1 else bytes.toInt2()

            val error =
                    if (imageCodes.size != expectedNumImageCodes && bleError == null) BLEError(
                            BLEErrorTypes.messageExchangeProcess,
                            "Wrong number of image codes. Expected " + expectedNumImageCodes + " but got " + imageCodes.size
                    )
                    else bleError

            didGetImageIds(imageCodes, error)
        }

        GetImageCodesExachange(function, done).run()
    }

    fun storeImage(
            imageCode: Int,
            imageHeader: ByteArray,
            imageData: ByteArray,
            onProgress: (percentage: Double) -> Unit,
            didStoreImage: (bleError: BLEError?) -> Unit
    ) {
        if (block()) {
            didStoreImage(BLEError(BLEErrorTypes.busy, null))
            return
        }

        // The response bytes are unused. Progress goes straight to the caller through onProgress.
        val done = { bytes: UByteArray, bleError: BLEError? ->
            release()
            didStoreImage(bleError)
        }

        StoreImageExchange(imageCode, imageHeader, imageData, onProgress, done).run()
    }

    fun deleteImage(imageCode: Int, didDeleteImage: (bleError: BLEError?) -> Unit) {
        if (block()) {
            didDeleteImage(BLEError(BLEErrorTypes.busy, null))
            return
        }

        val done = { _: UByteArray, e: BLEError? ->
            release()
            didDeleteImage(e)
        }

        DeleteImageExchange(imageCode, done).run()
    }

    fun resetParametersToDefault(deleteImages: Boolean, didResetParameters: (bleError: BLEError?) -> Unit) {
        if (block()) {
            didResetParameters(BLEError(BLEErrorTypes.busy, null))
            return
        }

        val done = { _: UByteArray, e: BLEError? ->
            release()
            didResetParameters(e)
        }

        // deleteImages is passed to the exchange unchanged.
        ResetParametersExchange(deleteImages, done).run()
    }

    /**
     * Returns true when busy, and the caller must abort. Otherwise it takes the flag and returns
     * false.
     */
    private fun block(): Boolean {
        if (blocking) {
            Logger.debug("Device is busy")
            return true
        }
        blocking = true
        return false
    }

    /**
     * Called from completion and disconnect callbacks and at scan start.
     */
    private fun release() {
        blocking = false
    }
}
