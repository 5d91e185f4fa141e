/*
 * Downloads the device's image codes in batches over BLE. Step 0 raises the MTU and keeps the
 * negotiated size; each later step requests the batch numbered by batchIndex. Each reply for that
 * batch is decoded into two-byte codes, which go to didGetImageCodeBatch. batchIndex then advances
 * until the total count in the reply shows no batches remain. The exchange then completes with
 * that count.
 */
package com.welbenix.bledevicemanager.MessageExchange

import com.welbenix.bledevicemanager.ble.BLEManager
import com.welbenix.bledevicemanager.ble.Message
import com.welbenix.bledevicemanager.enums.DownlinkMessageId
import com.welbenix.bledevicemanager.enums.UplinkMessageId
import com.welbenix.bledevicemanager.extensions.toInt2
import com.welbenix.bledevicemanager.util.Logger
import kotlin.math.ceil

class GetImageCodesExachange(
    val didGetImageCodeBatch: (List<Int>) -> Unit,
    onCompletion: OnCompletionBlock
) : MessageExchange(onCompletion) {
    override var messageIds = listOf(UplinkMessageId.imageCodes, UplinkMessageId.imageCodesBLE5)
    var batchIndex = 0
    /**
     * Starts at 23 and is replaced once the MTU callback runs; hasMoreImages derives the batch
     * size from it, so the batch count depends on this value being current.
     */
    private var mtu: Int = 23


    override fun process(step: Int) {
        if (step == 0) {
            BLEManager.setMTUToMax() {
                mtu = it
                next(0)
            }
        }else if (step > 0){
            val message = Message(
                DownlinkMessageId.getImageCodeBatch,
                payload = ubyteArrayOf(batchIndex.toUByte()).toByteArray()
            )
            BLEManager.write(message, delayedWrite = true)
        }else{
            abort("Invalid Step")
        }
    }

    override fun onMessage(id: UplinkMessageId, payload: UByteArray) {
        when(id) {
            UplinkMessageId.imageCodes, UplinkMessageId.imageCodesBLE5 -> {


                if(payload.size < 3)
                {
                    abort("Image Code message invalid, field batchID or TotalImageCodes missing")
                    return
                }

                // Byte 0 echoes the batch ID; a reply for any other batch is logged and dropped
                // without aborting, so the exchange keeps waiting for the expected one.
                val i = payload[0].toInt()

                if(i != batchIndex)
                {
                    Logger.debug("Wrong batch received. Expected $batchIndex but got $i")
                    return
                }

                val imageCodes = imageCodes(payload)
                didGetImageCodeBatch(imageCodes)

                if (hasMoreImages(payload)) {
                    // Incremented before next() so the following process step requests the new
                    // batchIndex.
                    batchIndex++
                    next()
                }else {
                    // Bytes 1..2 carry the total image count, which becomes the completion result.
                    done(payload.sliceArray(1..2))
                }
			}
            else -> {
                abort("Invalid message $id")
            }
        }
    }

    // Each batch holds (mtu - 3 - 4) / 2 two-byte image codes
    fun hasMoreImages(payload: UByteArray): Boolean {
        val batchIndex = payload[0].toInt()

        val totalImages = payload.sliceArray(1..2).toInt2()

        val imagesPerBatch = (mtu - 3 - 4) / 2.0

        // Example: mtu 23 gives (23 - 7) / 2 = 8.0 codes per batch; 20 images gives ceil(2.5) = 3
        // batches, so batches 0 and 1 report more and batch 2 does not.
        val totalBatches = ceil(totalImages / imagesPerBatch)

        return batchIndex < totalBatches - 1
    }

    // Codes start at byte 3; codes containing a 0xFF byte are skipped
    fun imageCodes(payload: UByteArray): List<Int> {
        val codes = mutableListOf<Int>()

        var i = 3

        // Stops at size - 1 so a pair is never cut short: a 9- or 10-byte payload both yield pairs
        // at 3, 5 and 7, and a trailing odd byte is ignored.
        while(i < payload.size - 1) {
            val sub = payload.sliceArray((i)..(i+1))

            if(sub[0].toInt() != 255 && sub[1].toInt() != 255) {
                codes.add(sub.toInt2())
            }

            i += 2
        }

        return codes
    }
}
