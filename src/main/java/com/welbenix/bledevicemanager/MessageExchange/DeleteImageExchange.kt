/*
 * Asks the device to delete one stored image by its code and waits for the deletingImageWasCorrect
 * reply. The first two bytes of that reply echo the image code and the third byte is the status.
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

import kotlin.UByteArray

class DeleteImageExchange(
    val imageCode: Int,
    onCompletion: (response: UByteArray, error: BLEError?) -> Unit) :
    MessageExchange(onCompletion) {

    override var messageIds: List<UplinkMessageId> = listOf(UplinkMessageId.deletingImageWasCorrect)

    override fun process(step: Int) {
        if (step != 0) {
            abort("Invalid Step")
        } else {
            // The code is encoded with toArray2 and is compared below against reply bytes 0..1
            // decoded with toInt2.
            val imageCodeBytes = imageCode.toArray2()
            val message = Message(DownlinkMessageId.deleteImage, imageCodeBytes)
            BLEManager.write(message)
        }
    }

    override fun onMessage(id: UplinkMessageId, payload: UByteArray) {
        when (id) {
            UplinkMessageId.deletingImageWasCorrect -> {
                // Three bytes are needed: two for the code and one for the status.
                if (payload.size < 3) {
                    abort("Invalid response from device. No payload")
                    return
                }
                val imageCodeDevice = payload.sliceArray(0..1).toInt2()
                // A reply for a different code is only logged, and its status byte still decides
                // the outcome.
                if (imageCodeDevice != imageCode) {
                    Logger.debug("Response for wrong image received when deleting image")
                }
                if (!TruthValues.isOk(payload[2])) {
                    abort("Device refused to delete image")
                    return
                }
                // Success carries no data, so the response is empty.
                done(ubyteArrayOf(), 0)
            }
            else -> abort("Invalid message $id")
        }
    }
}
