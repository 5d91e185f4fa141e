/*
 * Uploads an image to the connected device as a step-driven exchange: raise the MTU, send the
 * header, choose the data message for the device's BLE version and cut the data into numbered,
 * padded packages, write them one at a time, then send a finish message. process performs each
 * step's action, and next, done and abort from the base class move the exchange on or end it.
 * onMessage handles the device's replies: it advances past the header, rewinds the package index
 * on a retransmission request, and completes on the final confirmation. The mtu set in the first
 * step fixes package sizes, so packages are built only after it is known.
 */
package com.welbenix.bledevicemanager.MessageExchange

import com.welbenix.bledevicemanager.ble.BLEManager
import com.welbenix.bledevicemanager.ble.Message
import com.welbenix.bledevicemanager.enums.BLEVersion
import com.welbenix.bledevicemanager.enums.DownlinkMessageId
import com.welbenix.bledevicemanager.enums.TruthValues
import com.welbenix.bledevicemanager.enums.UplinkMessageId
import com.welbenix.bledevicemanager.extensions.toArray2
import com.welbenix.bledevicemanager.extensions.toInt2
import com.welbenix.bledevicemanager.util.BLEError
import com.welbenix.bledevicemanager.util.Logger
import kotlin.math.ceil
import kotlin.math.min

internal class StoreImageExchange(val imageCode: Int, val imageHeader: ByteArray, val imageData: ByteArray, val onProgress: (Double) -> Unit, onCompletion: (protocol:UByteArray, error: BLEError?) -> Unit): MessageExchange(onCompletion) {
    /**
     * The step values are what process and onMessage compare against; their order is the order the
     * upload runs in.
     */
    private enum class Steps(val step: Int) {
        increaseMTU(0), sendHeader(1), prepareTransfer(2), transferData(3), transferFinish(4)
    }

    /**
     * Only the write callback in transferData advances this, while onMessage may rewind it between
     * a write and that callback.
     */
    var currentPackageIndex = 0
    var messageId: DownlinkMessageId? = null
    var packages: List<ByteArray>? = null
    /**
     * Device replies handled by onMessage; any of them arriving in an unexpected step aborts the
     * exchange.
     */
    override var messageIds = listOf(UplinkMessageId.imageHeaderWasCorrect,
                                    UplinkMessageId.lastCorrectImageData,
                                    UplinkMessageId.lastCorrectImageDataBLE5,
                                    UplinkMessageId.storingImageWasCorrect)



    /**
     * Until setMTUToMax reports, 23 is used: payloadPerPackage gives 16 and paddingToSize gives
     * 17.
     */
    var mtu = 23

    override fun process(step: Int) {
        when (step) {
            Steps.increaseMTU.step -> {
                BLEManager.setMTUToMax { max ->
                    mtu = max
                    next(Steps.increaseMTU.step)
                }
            }
            Steps.sendHeader.step -> {
                val message = Message(DownlinkMessageId.storeImageHeader, imageHeader)
                // No next here: the header step is left only when onMessage receives an accepting
                // imageHeaderWasCorrect.
                BLEManager.write(message)
            }
            Steps.prepareTransfer.step -> {
                val version = BLEManager.getBLEVersionForConnectedDevice()
                if(version == null) {
                    abort("BLE-Version unknown")
                    return
                }
                when(version) {
                    BLEVersion.v4 -> messageId = DownlinkMessageId.storeImageData
                    BLEVersion.v5 -> messageId = DownlinkMessageId.storeImageDataBLE5
                }
                packages = imageDataPackages(imageData)
                // With a BLE version known, messageId is always set here, so this guards the state
                // before the unchecked uses in transferData.
                if(packages == null || messageId == null) {
                    abort("Invalid packages or message before image data transfer")
                    return
                }
                next(Steps.prepareTransfer.step)
            }
            Steps.transferData.step -> {
                val index = currentPackageIndex
                val imageDataPackage = packages!![index]
                val message = Message(messageId!!, imageDataPackage)
                // The callback reports progress from the captured index, e.g. index 4 of 10
                // packages gives 0.5, then reads currentPackageIndex afresh, so a rewind made by
                // onMessage takes effect on the next write.
                BLEManager.write(message, delayedWrite = true) {
                    val progress = (index.toDouble() + 1) / packages!!.size
                    onProgress(progress)
                    Logger.debug("Sent image data package index $index, size ${imageDataPackage.size}")

                    if(currentPackageIndex < packages!!.size - 1) {
                        currentPackageIndex += 1
                        next(jumpToStep = Steps.transferData.step)
                    } else {
                        next(jumpToStep = Steps.transferFinish.step)
                    }
                }
            }
            Steps.transferFinish.step -> {
                val message = Message(DownlinkMessageId.storeImageFinish, imageCode.toArray2())
                // The exchange finishes only when storingImageWasCorrect arrives with a matching
                // image code.
                BLEManager.write(message, delayedWrite = true)
                Logger.debug("Sent transfer finish")
            }
            else -> abort("Invalid Step")
        }
    }

    override fun onMessage(id: UplinkMessageId, payload: UByteArray) {
        when {
            id == UplinkMessageId.imageHeaderWasCorrect && step == Steps.sendHeader.step -> {
                // Payload layout: bytes 0-1 are the image code, byte 2 is the status.
                if(payload.size < 3 || !TruthValues.isOk(payload[2])) {
                    abort("Image Header was not accepted by device")
                    return
                }
                // A wrong code is only logged; the exchange stays in the header step and waits for
                // another reply.
                if(payload.sliceArray(0..1).toInt2() != imageCode) {
                    val actual = payload.sliceArray(0..1).toInt2()
                    Logger.debug("Device received wrong image-code in image header. Expected $imageCode but got $actual")
                    return
                } else {
                    next(Steps.sendHeader.step)
                }
            }
            (id == UplinkMessageId.lastCorrectImageData ||
                id == UplinkMessageId.lastCorrectImageDataBLE5) && step == Steps.transferData.step -> {
                Logger.debug("Package lost during transmission, device requested retransmission")
                // Payload layout: bytes 0-1 image code, bytes 2-3 the requested package index.
                if(payload.size < 4) {
                    abort("Invalid resend request by device")
                    return
                }
                val requestImageCode = payload.sliceArray(0..1).toInt2()
                if(requestImageCode != imageCode) {
                    abort("Device requested retransmission for wrong image. Expected $imageCode but got $requestImageCode")
                    return
                }
                // E.g. a request for index 0 sets currentPackageIndex to -1. The pending callback
                // then sees -1 below the last index, adds one and resends package 0.
                val packageIndex = payload.sliceArray(2..3).toInt2()
                val packageCount = packages?.size ?: 0
                if(packageIndex < 0 || packageIndex >= packageCount) {
                    abort("Device requested retransmission for invalid package index $packageIndex")
                    return
                }
                // One below, because the callback of the write in flight adds one before sending.
                currentPackageIndex = packageIndex - 1
            }
            id == UplinkMessageId.storingImageWasCorrect && step == Steps.transferFinish.step -> {
                if(payload.size < 3 || !TruthValues.isOk(payload[2])) {
                    abort("Storing image on device failed. Invalid response or device indicated error")
                    return
                }
                val transferImageCode = payload.sliceArray(0..1).toInt2()
                if(transferImageCode != imageCode) {
                    Logger.debug("Device received wrong image-code in image transfer-finish. Expected $imageCode but got $transferImageCode")
                    return
                }
                // Success carries an empty result.
                done(UByteArray(0), Steps.transferFinish.step)
            }
            else -> abort("Invalid message $id")
        }
    }

    fun imageDataPackages(imageData: ByteArray): List<ByteArray> {
        val size = payloadPerPackage()
        val paddingTo = paddingToSize()
        // E.g. 100 bytes with mtu 23 gives a slice size of 16 and ceil(100/16) = 7 packages. Each
        // slice (the last one has 4 bytes) is padded to 17 bytes, and the 2-byte index in front
        // makes 19. Empty data yields an empty list.
        val numberOfPackages = ceil(imageData.size.toDouble() / size).toInt()
        val packages = ArrayList<ByteArray>(numberOfPackages)

        for(packageNr in 0 until numberOfPackages) {
            val lower = packageNr * size
            val upper = min(lower + size, imageData.size)

            //Add padding if needed
            var curPackage = imageData.sliceArray(lower until upper)
            // Padding bytes are 0xFF. Because slices are rounded down to multiples of 16 while the
            // target is not, even full slices get padded unless mtu minus 6 is itself a multiple
            // of 16.
            if(curPackage.size < paddingTo) {
                var padding = ByteArray(paddingTo - curPackage.size)
                for(i in padding.indices) {
                    padding[i] = 0xFF.toByte()
                }
                curPackage += padding
            }

            //Add packageNr
            packages.add(packageNr.toArray2() + curPackage)
        }
        return packages
    }

    // Usable payload per write, rounded down to a multiple of 16 bytes
    fun payloadPerPackage(): Int {
        // E.g. mtu 185 leaves 179, and 179 minus 179 % 16 = 3 gives 176.
        val payload = mtu - 3 - 1 - 2
        return payload - (payload % 16)
    }

    /**
     * Returns mtu minus 6 without rounding, so every package, full or partial, reaches this size
     * before its index is prepended.
     */
    fun paddingToSize(): Int {
        return mtu - 3 - 1 - 2
    }
}
