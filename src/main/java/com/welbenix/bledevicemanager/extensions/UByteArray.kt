/*
 * Reads bytes 0 and 1 as a big-endian 16-bit value; [0x12, 0x34] gives 0x1234.
 */
package com.welbenix.bledevicemanager.extensions

import kotlin.UByteArray

fun UByteArray.toInt2(): Int {
    return ((this[1].toUInt() and 0xFF.toUInt()) + (this[0].toUInt() and 0xFF.toUInt()).shl(8)).toInt()
}
