/*
 * Resets the connected device and ends once the link is down, using at most two steps. Step 0
 * writes the reset command. If the device drops the connection, the expected-disconnect callback
 * finishes the exchange directly; otherwise the reset confirm or a 100 ms timer moves to step 1,
 * which disconnects from this side before finishing.
 */
package com.welbenix.bledevicemanager.MessageExchange

import android.os.Handler
import android.os.Looper
import com.welbenix.bledevicemanager.ble.BLEManager
import com.welbenix.bledevicemanager.ble.Message
import com.welbenix.bledevicemanager.enums.BLEErrorTypes
import com.welbenix.bledevicemanager.enums.DownlinkMessageId
import com.welbenix.bledevicemanager.enums.UplinkMessageId
import com.welbenix.bledevicemanager.util.BLEError
import com.welbenix.bledevicemanager.util.Logger

class ResetExchange(onCompletion: (UByteArray, BLEError?) -> Unit) : MessageExchange(onCompletion) {
    override var messageIds: List<UplinkMessageId> = listOf(UplinkMessageId.resetConfirm)

    override fun process(step: Int) {
        when (step) {
            0 -> {
                // Finishes without an expected step, so a disconnect during either step completes
                // the exchange; if done has already run, the running check turns this call into a
                // no-op.
                BLEManager.expectDisconnect {
                    done(ubyteArrayOf())
                }

                BLEManager.write(
                    Message(DownlinkMessageId.reset, byteArrayOf()),
                    didWrite = {
                        Handler(Looper.getMainLooper()).postDelayed({
                            // The reset confirm and this timer race to leave step 0; only the
                            // first of them advances.
                            if (this.step == 0) {
                                next(0)
                            }
                        }, 100)
                    }
                )
            }
            1 -> {
                BLEManager.disconnect {
                    done(ubyteArrayOf(), 1)
                }
            }
            else -> {
                abort("Invalid step")
            }
        }
    }

    override fun onMessage(id: UplinkMessageId, payload: UByteArray) {
        when (id) {
            UplinkMessageId.resetConfirm -> {
                Logger.debug("Received reset confirm")
                if (step == 0) {
                    next(0)
                }
            }
            else -> {
                abort("Invalid message $id")
            }
        }
    }

    /**
     * Every failure path reaches this override, including the wrong-step checks in `next` and
     * `done` and the BLEError overload, so the link is disconnected before the caller is told of
     * the error.
     */
    override fun abort(message: String?, errorType: BLEErrorTypes) {
        BLEManager.disconnect {
            super.abort(message, errorType)
        }
    }
}
