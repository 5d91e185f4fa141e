/*
 * Builds an outgoing frame: one byte holding the downlink message code, followed by the payload.
 */
package com.welbenix.bledevicemanager.ble

import com.welbenix.bledevicemanager.enums.DownlinkMessageId

class Message(val messageId: DownlinkMessageId, val payload: ByteArray = byteArrayOf()) {

    /**
     * Recomputed on each read; e.g. reset with payload [7] yields [3, 7].
     */
    val data: ByteArray
        get() = byteArrayOf(messageId.code.toByte()) + payload
}
