/*
 * Connects to a device by id and brings it to a usable state in three steps: link up,
 * authenticate, then read the device info. Each step runs its own call or nested exchange, and
 * that callback either moves to the following step, finishes with the info response, or aborts.
 * Replies arrive through those nested exchanges, so this exchange listens to no message ids and
 * only logs whatever reaches it.
 */
package com.welbenix.bledevicemanager.MessageExchange

import android.content.Context

import com.welbenix.bledevicemanager.ble.BLEManager
import com.welbenix.bledevicemanager.enums.BLEErrorTypes
import com.welbenix.bledevicemanager.enums.TruthValues
import com.welbenix.bledevicemanager.enums.UplinkMessageId
import com.welbenix.bledevicemanager.util.BLEError
import com.welbenix.bledevicemanager.util.Logger

import kotlin.UByteArray

class ConnectExchange(
    val deviceId: String,
    val passwords: List<ByteArray>,
    val context: Context,
    val askForPassword: ((()->Unit, (password: ByteArray)->Unit)->Unit)? = null,
    onCompletion: (response: UByteArray, error: BLEError?) -> Unit,
    val didDisconnectUnexpectedly: (error: BLEError) -> Unit) :
    MessageExchange(onCompletion) {

    override var messageIds: List<UplinkMessageId> = listOf()

    private enum class Steps(val step: Int) {connect(0), authenticate(1), getInfo(2)}

    override fun process(step: Int) {
        if (step == Steps.connect.step) {
            // An unknown id aborts before any link is attempted, which still runs the reset in
            // abort below.
            val device = BLEManager.devicesModel.getDevice(deviceId)
            if (device == null) {
                abort("No device with id ${deviceId} found")
                return
            }
            BLEManager.connect(device, context, {connectError ->
                if (connectError != null) {
                    abort(connectError)
                } else {
                    next(Steps.connect.step) // Skip immediately to the next step
                }
            }, didDisconnectUnexpectedly)
        } else if (step == Steps.authenticate.step) {
            AuthenticateExchange(passwords, askForPassword) { response, authenticateError ->
                if (authenticateError != null) {
                    abort(authenticateError)
                } else {
                    // AuthenticateExchange returns its status byte as the single response byte,
                    // and a non-ok value here aborts as well.
                    if (TruthValues.isOk(response[0])) { // Success
                        next(Steps.authenticate.step) // Skip immediately to the next step
                    } else {
                        abort("Authentication failed")
                    }
                }
            }.run()
        } else if (step == Steps.getInfo.step) {
            GetInfoExchange { response, infoGetError ->
                if (infoGetError != null) {
                    abort(infoGetError)
                } else {
                    Logger.debug(response.toString())
                    done(response, Steps.getInfo.step)
                }
            }.run()
        } else {
            abort("Invalid step")
        }
    }

    override fun onMessage(id: UplinkMessageId, payload: UByteArray) {
        Logger.debug("Message read: $id $payload")
    }

    /**
     * Every abort path, including a failed connect, a failed authentication or a failed info read,
     * first runs a ResetExchange and then the base abort, whatever the reset returns.
     */
    override fun abort(message: String?, errorType: BLEErrorTypes) {
        // Reset the device before aborting
        ResetExchange { response, error ->
            super.abort(message, errorType)
        }.run()
    }
}
