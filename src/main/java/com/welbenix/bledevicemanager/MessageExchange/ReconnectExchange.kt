/*
 * Resets the connected device, then reconnects and re-authenticates, moving through the five steps
 * in order. Step 0 saves the address, password and disconnect handler of the current connection so
 * later steps can use them after the link is dropped. Step 1 disconnects, step 2 waits, step 3
 * reconnects to the saved address, and step 4 runs an AuthenticateExchange with the saved
 * password, finishing only when that succeeds. Each asynchronous callback advances by passing its
 * own step as expectedStep.
 */
package com.welbenix.bledevicemanager.MessageExchange

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.welbenix.bledevicemanager.ble.BLEManager
import com.welbenix.bledevicemanager.ble.Message
import com.welbenix.bledevicemanager.enums.DownlinkMessageId
import com.welbenix.bledevicemanager.enums.TruthValues
import com.welbenix.bledevicemanager.enums.UplinkMessageId
import com.welbenix.bledevicemanager.util.BLEError
import com.welbenix.bledevicemanager.util.Logger

class ReconnectExchange (
    private val context: Context,
    private val goToBootloader: Boolean,
    onCompletion: (UByteArray, BLEError?) -> Unit
) : MessageExchange(onCompletion) {
    /**
     * The numbers match the `step` values that `process` receives; `run` starts at reset (0) and
     * each `next` moves to the following entry.
     */
    private enum class Steps(val step: Int) {
        reset(0),
        pauseConnection(1),
        wait(2),
        resumeConnection(3),
        authenticate(4),
    }

    private var address: String? = null
    private var password: ByteArray? = null
    private var didDisconnectUnexpectedly: ((BLEError) -> Unit)? = null
    override var messageIds: List<UplinkMessageId> = listOf(UplinkMessageId.resetConfirm)

    private val WAIT_WHEN_GOING_TO_BOOTLOADER: Long = 7500
    private val WAIT_WHEN_GOING_TO_APPLICATION: Long = 1500

    /**
     * Delay used at step 2 before reconnecting, longer when the device is expected to come back in
     * its bootloader.
     */
    private val waitDelay: Long
        get() {
            return if(goToBootloader) WAIT_WHEN_GOING_TO_BOOTLOADER
            else WAIT_WHEN_GOING_TO_APPLICATION
        }

    override fun process(step: Int) {

        if (step == Steps.reset.step) {

            this.password = BLEManager.getPasswordForConnectedDevice()
            this.address = BLEManager.getAddressForConnectedDevice()
            this.didDisconnectUnexpectedly = BLEManager.getDidDisconnectUnexpectedly()

            // Three events can end step 0: this expected disconnect, the 100 ms timer after the
            // write, and a resetConfirm message. Each one first checks that the step is still 0,
            // so only the first of them advances and the later ones do not trip the expectedStep
            // check in `next`.
            BLEManager.expectDisconnect {
                if (this.step == Steps.reset.step) {
                    next(Steps.reset.step)
                }
            }

            BLEManager.write(
                Message(DownlinkMessageId.reset, byteArrayOf()),
                didWrite = {
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (this.step == Steps.reset.step) {
                            next(Steps.reset.step)
                        }
                    }, 100)
                }
            )

        } else if (step == Steps.pauseConnection.step) {

            BLEManager.disconnect {
                next(Steps.pauseConnection.step)
            }

        } else if (step == Steps.wait.step) {

            Handler(Looper.getMainLooper()).postDelayed({
                next(Steps.wait.step)
            }, waitDelay)

        } else if (step == Steps.resumeConnection.step) {
            // `return abort(...)` ends `process` right after failing because abort returns Unit; a
            // missing value here means step 0 did not capture it.
            val address = this.address ?: return abort("Device address not set during reconnect")

            val didDisconnectUnexpectedly = this.didDisconnectUnexpectedly
                        ?: return abort("didDisconnectUnexpectedly not set during reconnect")
            
            val device = BLEManager.devicesModel.getDevice(address)
                ?: return abort("No device with id ${address} found")
            
            connect(device, didDisconnectUnexpectedly)
            
        } else if (step == Steps.authenticate.step) {
            val password = this.password ?: return abort("password not set during reconnect")
            // The nested exchange reports its result in `data`, whose first byte must be an ok
            // truth value, otherwise this exchange fails with "Authentication failed". Errors from
            // it are passed on with their message and type.
            AuthenticateExchange(listOf(password), onCompletion = { data, error ->
                if (error != null) {
                    abort(error)
                } else if (!TruthValues.isOk(data[0])) {
                    abort("Authentication failed")
                } else {
                    done(ubyteArrayOf(), Steps.authenticate.step)
                }
            }).run()

        } else {
            return abort("Invalid step")
        }
    }

    /**
     * Only a resetConfirm received while still at step 0 advances the exchange; any other id, or a
     * confirm that arrives after step 0 is left, aborts it.
     */
    override fun onMessage(id: UplinkMessageId, payload: UByteArray) {
        if (id == UplinkMessageId.resetConfirm && step == Steps.reset.step) {
            Logger.debug("Received reset confirm")
            next(Steps.reset.step)
        } else {
            abort("Invalid message $id")
        }
    }

    /**
     * A connection error aborts the exchange; on success it moves from step 3 on to
     * authentication. The saved disconnect handler is handed back to BLEManager for the new
     * connection.
     */
    private fun connect(device: BluetoothDevice, didDisconnectUnexpectedly: (BLEError) -> Unit) {
        BLEManager.connect(device, context, {
            if (it != null) {
                abort(it)
            } else {
                Logger.debug("Reconnected")
                next(Steps.resumeConnection.step)
            }
        }, didDisconnectUnexpectedly)
    }
}
