/*
 * Reads the values of several settings, one key per step. The step number indexes settingKeys, and
 * each step sends that key as two bytes. Each reply must report success in byte 2 and echo the
 * same key. Its remaining bytes then go to didGetSettingValue, and the exchange moves to the next
 * key or completes with an empty payload after the last one. A refusal aborts the whole exchange,
 * while a reply carrying another key is only logged and ignored.
 */
package com.welbenix.bledevicemanager.MessageExchange

import com.welbenix.bledevicemanager.ble.BLEManager
import com.welbenix.bledevicemanager.ble.Message
import com.welbenix.bledevicemanager.enums.DownlinkMessageId
import com.welbenix.bledevicemanager.enums.TruthValues
import com.welbenix.bledevicemanager.enums.UplinkMessageId
import com.welbenix.bledevicemanager.extensions.toArray2
import com.welbenix.bledevicemanager.extensions.toInt2
import com.welbenix.bledevicemanager.util.Logger

class GetSettingsExchange(
    val settingKeys: List<Int>,
    val didGetSettingValue: (Int, UByteArray) -> Unit,
    onCompletion: OnCompletionBlock
) : MessageExchange(onCompletion) {
    override var messageIds = listOf(UplinkMessageId.getSetting)

    override fun process(step: Int) {
        // settingKeys must be non-empty, since step 0 indexes it directly.
        val key = settingKeys[step].toArray2()
        val message = Message(DownlinkMessageId.getSetting, key)
        BLEManager.write(message, delayedWrite = true)
    }

    override fun onMessage(id: UplinkMessageId, payload: UByteArray) {
        when (id) {
            UplinkMessageId.getSetting -> {
                val sentKey = settingKeys[step]

                // The size check comes first so that reading the status byte at index 2 cannot go
                // out of range.
                if(payload.size < 3 || !TruthValues.isOk(payload[2])) {
                    abort("Device refused to return param for key 0x${sentKey.toString(16)}")
                    return
                }

                val returnedKey = payload.sliceArray(0..1).toInt2()
                if(returnedKey != sentKey) {
                    Logger.debug(
                        "Wrong setting key was returned by device. Expected 0x${sentKey.toString(16)} but got 0x${returnedKey.toString(16)}"
                    )
                    return
                }

                // Example: payload 01 02 ok AA BB gives value AA BB; a 3-byte payload gives an
                // empty value.
                val value =  payload.sliceArray(3..payload.size - 1)
                didGetSettingValue(payload.sliceArray(0..1).toInt2(), value)

                // With three keys, steps 0 and 1 call next() and step 2 calls done.
                if (step + 1 < settingKeys.size) {
                    next()
                } else {
                    done(ubyteArrayOf())
                }
            }
            else -> abort("Invalid message $id")
        }
    }
}
