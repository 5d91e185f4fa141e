/*
 * Parses incoming byte frames into uplink messages and hands each one to every registered observer
 * callback. The first byte is read as the message code and the rest as the payload. Frames that
 * are empty or carry an unknown code are logged and dropped. Adding, removing and delivering are
 * all posted to the main looper, so they run on that thread in posting order.
 */
package com.welbenix.bledevicemanager.ble

import android.os.Handler
import android.os.Looper
import com.welbenix.bledevicemanager.enums.BLEErrorTypes
import com.welbenix.bledevicemanager.enums.UplinkMessageId
import com.welbenix.bledevicemanager.util.Logger

object MessageCentral {
    var observers = ArrayList<(UplinkMessage) -> Unit>()

    /**
     * Registration is posted, not immediate, so a delivery posted before it misses this observer;
     * the returned function posts the removal the same way.
     */
    fun addObserver(observer: (UplinkMessage) -> Unit): () -> Unit {
        Handler(Looper.getMainLooper()).post {
            observers.add(observer)
        }
        return {
            Handler(Looper.getMainLooper()).post { observers.remove(observer) };
        }
    }

    fun onMessage(data: ByteArray) {
        if (data.isEmpty()) {
            Logger.error(BLEErrorTypes.read, "Message with no data received")
            return
        }
        val data = data.toUByteArray();
        // The leading byte selects the id, e.g. 0x81 gives accessAllowed, and the payload is every
        // byte after it, empty for a one-byte frame.
        val code = data[0].toUInt()
        val messageId =
            UplinkMessageId.fromCode(code) ?: run {
                Logger.error(BLEErrorTypes.read, "Message with invalid messageId $code received")
                return
            }
        Logger.debug("Read message $messageId")
        val message = UplinkMessage(messageId, data.sliceArray(1..<data.size))
        Handler(Looper.getMainLooper()).post {
            observers.forEach { it(message) }
        }
    }
}
