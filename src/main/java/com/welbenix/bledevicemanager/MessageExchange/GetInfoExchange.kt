/*
 * Reads device info in two requests and joins the answers. Steps 0 and 1 send the deviceInfo and
 * deviceInfo2 requests, and each reply keeps its first 19 bytes and advances. Step 2 jumps back to
 * whichever part is still missing; once both are present it stores the combined bytes on
 * BLEManager and completes with them. A messageUnknown reply fills the second part with an empty
 * array, so the result is then only the first part.
 */
package com.welbenix.bledevicemanager.MessageExchange

import com.welbenix.bledevicemanager.ble.BLEManager
import com.welbenix.bledevicemanager.ble.Message
import com.welbenix.bledevicemanager.enums.DownlinkMessageId
import com.welbenix.bledevicemanager.enums.UplinkMessageId
import com.welbenix.bledevicemanager.util.Logger

class GetInfoExchange(
    onCompletion: OnCompletionBlock
) : MessageExchange(onCompletion) {
    override var messageIds: List<UplinkMessageId> = listOf(
        UplinkMessageId.deviceInfo,
        UplinkMessageId.deviceInfo2,
        UplinkMessageId.messageUnknown
    )

    private enum class Steps(val step: Int) {
        getInfo1(0), getInfo2(1),
        assembleInfo(2),
    }

    /**
     * Both parts start null; the assembleInfo step uses null to decide which request to repeat.
     */
    private var info1: UByteArray? = null
    private var info2: UByteArray? = null


    override fun process(step: Int) {
        if(step == Steps.getInfo1.step)
        {
            val message = Message(DownlinkMessageId.deviceInfo, ByteArray(0))
            BLEManager.write(message, delayedWrite = true)
            Logger.debug("Sent getInfo1")
        }else if(step == Steps.getInfo2.step)
        {
            val message = Message(DownlinkMessageId.deviceInfo2, ByteArray(0))
            BLEManager.write(message, delayedWrite = true)
            Logger.debug("Sent getInfo2")
        }else if(step == Steps.assembleInfo.step)
        {
            if(info1 == null)
            {
                next(jumpToStep = Steps.getInfo1.step)
            }else if(info2 == null)
            {
                next(jumpToStep = Steps.getInfo2.step)
            }else
            {
                // Normally 38 bytes (19 + 19), or 19 when the second part is empty.
                val info = info1!! + info2!!
                BLEManager.setDeviceInfoForConnectedDevice(info)
                Logger.debug("Get Device Info")
                done(info, expectedStep = Steps.assembleInfo.step)
            }
        }else
        {
            abort("Invalid Step")
        }
    }

    override fun onMessage(id: UplinkMessageId, payload: UByteArray) {
        when(id) {
            UplinkMessageId.deviceInfo -> {
				// The payload must hold at least 19 bytes, or sliceArray throws; any bytes beyond
				// index 18 are discarded.
				info1 = payload.sliceArray(0..18)
                next()
            }
            UplinkMessageId.deviceInfo2 -> {
                info2 = payload.sliceArray(0..18)
                next()
            }
            UplinkMessageId.messageUnknown -> {
                // deviceInfo2 not understood by the device: continue with an empty second part
                info2 = ubyteArrayOf()
                next(Steps.getInfo2.step)
            }
            else -> abort("Invalid message $id")
        }
    }
}
