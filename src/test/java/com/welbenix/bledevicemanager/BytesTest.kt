/*
 * Checks the byte rules of the device protocol: how numbers become bytes and back, the message
 * layout of id byte then payload, which byte counts as yes, and how MessageCentral passes incoming
 * bytes to observers as id and payload. The last test adds an observer, feeds three raw messages
 * and removes the observer again.
 */
package com.welbenix.bledevicemanager

import android.os.Looper
import com.welbenix.bledevicemanager.ble.Message
import com.welbenix.bledevicemanager.ble.MessageCentral
import com.welbenix.bledevicemanager.ble.UplinkMessage
import com.welbenix.bledevicemanager.enums.DownlinkMessageId
import com.welbenix.bledevicemanager.enums.TruthValues
import com.welbenix.bledevicemanager.enums.UplinkMessageId
import com.welbenix.bledevicemanager.extensions.toArray1
import com.welbenix.bledevicemanager.extensions.toArray2
import com.welbenix.bledevicemanager.extensions.toArray4
import com.welbenix.bledevicemanager.extensions.toInt2
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The byte rules of the device protocol. */
@RunWith(RobolectricTestRunner::class)
class BytesTest {
    private fun ints(bytes: ByteArray) = bytes.map { it.toInt() and 0xFF }

    @Test
    fun numbersBecomeBytesInTheOrderTheDeviceReads() {
        assertEquals(listOf(0x78, 0x56, 0x34, 0x12), ints(0x12345678.toArray4()))
        // toArray2 keeps only the low 16 bits: 0x12345 gives 0x23, 0x45.
        assertEquals(listOf(0x23, 0x45), ints(0x12345.toArray2()))
        assertEquals(listOf(0xFF), ints(0x1FF.toArray1()))
        // 0xFF first and 0x34 second read as 0xFF34, with no sign carried from 0xFF.
        assertEquals(0xFF34, ubyteArrayOf(0xFFu, 0x34u).toInt2())
        // A message's data is its id byte, 0x04 for deviceInfo2, followed by the payload.
        assertEquals(listOf(0x04, 0x01), ints(Message(DownlinkMessageId.deviceInfo2, byteArrayOf(1)).data))
    }

    @Test
    fun onlyTheYesByteIsOk() {
        // Null, 0x00 and 0xFF all count as no; only 0x01 is yes.
        assertEquals(listOf(false, false, true, false),
            listOf(null, 0x00u, 0x01u, 0xFFu).map { TruthValues.isOk(it?.toUByte()) })
    }

    @Test
    fun messageCentralDropsEmptyAndUnknownMessagesAndSplitsTheRest() {
        val seen = mutableListOf<UplinkMessage>()
        val remove = MessageCentral.addObserver { seen.add(it) }
        // The looper runs before any message, so whatever addObserver posted to it has run first.
        shadowOf(Looper.getMainLooper()).idle()
        MessageCentral.onMessage(byteArrayOf())
        MessageCentral.onMessage(byteArrayOf(0x7F, 1))
        MessageCentral.onMessage(byteArrayOf(0x81.toByte(), 1, 2))
        shadowOf(Looper.getMainLooper()).idle()
        remove()
        // The empty message and the one with id 0x7F never reach the observer; 0x81 arrives as
        // accessAllowed with payload [1, 2].
        assertEquals(listOf(UplinkMessageId.accessAllowed to listOf(1, 2)),
            seen.map { m -> m.messageId to m.payload.map { it.toInt() } })
    }
}
