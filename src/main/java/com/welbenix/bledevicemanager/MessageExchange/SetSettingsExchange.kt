/*
 * Stores a list of settings on the device one at a time, waiting for each to be acknowledged
 * before sending the next. process sends the entry at index step as a storeSetting message, and
 * onMessage checks the storeSettingCorrect reply against that same entry. A refusal aborts the
 * whole exchange. A reply naming a different key is only logged, so the exchange keeps waiting for
 * the right reply.
 */
package com.welbenix.bledevicemanager.MessageExchange

import com.welbenix.bledevicemanager.ble.BLEManager
import com.welbenix.bledevicemanager.ble.Message
import com.welbenix.bledevicemanager.enums.DownlinkMessageId
import com.welbenix.bledevicemanager.enums.TruthValues
import com.welbenix.bledevicemanager.enums.UplinkMessageId
import com.welbenix.bledevicemanager.extensions.toArray2
import com.welbenix.bledevicemanager.extensions.toInt2
import com.welbenix.bledevicemanager.util.BLEError
import com.welbenix.bledevicemanager.util.Logger

class SetSettingsExchange(
    val settingValues: List<Pair<Int, ByteArray>>,
    onCompletion: (UByteArray, BLEError?) -> Unit
) : MessageExchange(onCompletion) {

    override var messageIds = listOf(
        UplinkMessageId.storeSettingCorrect
    )

    override fun process(step: Int) {
        // step indexes settingValues directly, so an empty list throws at step 0.
        val key = settingValues[step].first
        val value = settingValues[step].second
        // The payload is the key as produced by toArray2, followed by the raw value bytes.
        val payload = (key.toArray2() + value)
        val message = Message(
            messageId = DownlinkMessageId.storeSetting,
            payload = payload
        )

        // The write is made with delayedWrite set, and the callback logs the key in hex.
        BLEManager.write(message, delayedWrite = true) {
            Logger.debug("Trying for key x" + key.toString(16))
        }
    }

    override fun onMessage(id: UplinkMessageId, payload: UByteArray) {
        when (id) {
            UplinkMessageId.storeSettingCorrect -> {
                val key = settingValues[step].first

                // <settingID>:2<isSettingAccepted>:1
                if (payload.size < 3 || !TruthValues.isOk(payload[2])) {
                    abort("Device refused to store setting value for key 0x${key.toString(16)}")
                    return
                } else if (payload.sliceArray(0..1).toInt2() != key) {
                    Logger.debug("Wrong setting key was returned by device. Expected 0x${key.toString(16)} but got 0x${payload.sliceArray(0..1).toInt2().toString(16)}")
                    return
                }

                // For example, with three settings the reply at step 2 gives 3 < 3, so done is
                // called instead of next.
                if (step + 1 < settingValues.size) {
                    next()
                } else {
                    done(data = ubyteArrayOf())
                }
            }
            else -> abort("Invalid message ${id}")
        }
    }
}
