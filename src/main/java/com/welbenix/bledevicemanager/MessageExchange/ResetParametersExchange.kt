/*
 * Resets the device's settings over BLE, then optionally deletes all stored images, then resets
 * the device. Step 0 writes a resetSettings message. A positive resetSettingCorrect reply moves
 * on, either to the image-deletion step or straight to the reset step, depending on deleteImages.
 * Image deletion and the reset run as nested DeleteImageExchange and ResetExchange instances, and
 * an error from either aborts this exchange.
 */
package com.welbenix.bledevicemanager.MessageExchange

import android.os.Handler
import android.os.Looper
import com.welbenix.bledevicemanager.ble.BLEManager
import com.welbenix.bledevicemanager.ble.Message
import com.welbenix.bledevicemanager.enums.DownlinkMessageId
import com.welbenix.bledevicemanager.enums.TruthValues
import com.welbenix.bledevicemanager.enums.UplinkMessageId
import com.welbenix.bledevicemanager.util.BLEError

class ResetParametersExchange(
    val deleteImages: Boolean,
    onCompletion: (UByteArray, BLEError?) -> Unit
) : MessageExchange(onCompletion) {

    /**
     * The step numbers here are the integers that process dispatches on.
     */
    enum class Steps(val step: Int) {
        resetParameters(0),
        deleteImages(1),
        reset(2)
    }

    override var messageIds = listOf(
        UplinkMessageId.resetSettingCorrect
    )

    /**
     * Passed to DeleteImageExchange as its code, in place of a single image.
     */
    val DELETE_ALL_IMAGES_CODE = 0xffff

    override fun process(step: Int) {
        if (step == Steps.resetParameters.step) {
            val message = Message(
                messageId = DownlinkMessageId.resetSettings,
                payload = byteArrayOf()
            )
            BLEManager.write(message)
        } else if (step == Steps.deleteImages.step) {
            // The nested deletion starts 100 ms later on the main looper, not directly inside
            // process.
            Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                override fun run() {
                    DeleteImageExchange(DELETE_ALL_IMAGES_CODE) { _, e ->
                        if (e != null) {
                            abort(e)
                        } else {
                            // Continues once every image has been deleted, handing next the step
                            // that just finished.
                            next(Steps.deleteImages.step)
                        }
                    }.run()
                }
            }, 100)
        } else if (step == Steps.reset.step) {
            ResetExchange { _, e ->
                if (e != null) {
                    abort(e)
                } else {
                    // The exchange completes with empty data only after the nested reset succeeds.
                    done(data = ubyteArrayOf(), expectedStep = Steps.reset.step)
                }
            }.run()
        } else {
            // Any step number other than 0, 1 or 2 lands here.
            abort("Invalid Step")
        }
    }

    override fun onMessage(id: UplinkMessageId, payload: UByteArray) {
        when (id) {
            UplinkMessageId.resetSettingCorrect -> {
                // The first payload byte is the device's verdict, and an empty payload passes null
                // to isOk.
                if (!TruthValues.isOk(payload.firstOrNull())) {
                    abort("Resetting device parameters failed. Device refused to reset parameters.")
                    return
                } else if (deleteImages) {
                   // When images are to be deleted, next gets only the finished step.
                   next(Steps.resetParameters.step)
                } else {
                    // When images are kept, next also gets Steps.reset.step.
                    next(Steps.resetParameters.step, Steps.reset.step)
                }
            }
            else -> abort("Invalid message ${id}")
        }
    }
}
