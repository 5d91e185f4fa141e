/*
 * Runs the password login against a connected device. Each step sends one stored password, and the
 * accessAllowed reply either records that password for the device and finishes, or moves on to the
 * next password. When the list is used up, the optional askForPassword callback is given a cancel
 * action and a submit action. Without that callback, the exchange fails with a connection error.
 */
package com.welbenix.bledevicemanager.MessageExchange

import com.welbenix.bledevicemanager.ble.BLEManager
import com.welbenix.bledevicemanager.ble.Message
import com.welbenix.bledevicemanager.enums.BLEErrorTypes
import com.welbenix.bledevicemanager.enums.DownlinkMessageId
import com.welbenix.bledevicemanager.enums.TruthValues
import com.welbenix.bledevicemanager.enums.UplinkMessageId
import com.welbenix.bledevicemanager.util.BLEError
import com.welbenix.bledevicemanager.util.Logger

import kotlin.UByteArray

class AuthenticateExchange(
    val passwords: List<ByteArray>,
    val askForPassword: ((()->Unit, (password: ByteArray)->Unit)->Unit)? = null,
    onCompletion: (response: UByteArray, error: BLEError?) -> Unit) :
    MessageExchange(onCompletion) {

    override var messageIds: List<UplinkMessageId> = listOf(UplinkMessageId.accessAllowed)

    var currentPassword: ByteArray = byteArrayOf()

    override fun process(step: Int) {

        // An empty password list lands here at step 0, so the caller is asked for a password
        // straight away.
        if (step > passwords.size-1) { // Ran out of passwords
            noMorePasswords()
            return
        }

        currentPassword = passwords[step]

        sendAuthenticationMessage(currentPassword)
    }

    override fun onMessage(id: UplinkMessageId, payload: UByteArray) {
        when (id) {
            UplinkMessageId.accessAllowed -> {
                if (payload.size < 1) {
                    abort()
                    return
                }
                // The single status byte becomes the response, and ConnectExchange reads it as
                // response[0].
                val result = ubyteArrayOf(payload[0])
                if (TruthValues.isOk(payload[0])) { // Success
                    Logger.debug("Authentication success")
                    BLEManager.setPasswordForConnectedDevice(this.currentPassword)
                    done(result)
                } else {
                    // The step doubles as the password index. A password entered through the
                    // prompt is sent without advancing the step, so if it is rejected the check
                    // fails again and leads back to noMorePasswords and a new prompt.
                    if (step + 1 < passwords.size) {
                        next()
                        return
                    } else {
                        noMorePasswords()
                        return
                    }
                }
            }
            else -> abort("Invalid message $id")
        }
    }

    private fun noMorePasswords() {
        if (askForPassword != null) {
            askForPassword.invoke(
                {
                    abort("No password was valid")
                },
                {newPassword: ByteArray ->
                    currentPassword = newPassword
                    sendAuthenticationMessage(newPassword)
                })
        } else {
            abort("Authentication failed, no password was valid", BLEErrorTypes.connection)
        }
    }

    fun sendAuthenticationMessage(password: ByteArray) {
        val message = Message(DownlinkMessageId.enterPassword, password)
        BLEManager.write(message, null, true, null)
    }
}
