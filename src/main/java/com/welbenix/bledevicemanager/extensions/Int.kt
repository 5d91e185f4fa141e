/*
 * Packs an Int's low bytes into arrays, with the byte order depending on the width.
 */
package com.welbenix.bledevicemanager.extensions

fun Int.toArray4(): ByteArray {
    return byteArrayOf((toUInt() and 0xFF.toUInt()).toByte(),
        ((toUInt() and 0xFF00.toUInt()) shr 8).toByte(),
        ((toUInt() and 0xFF0000.toUInt()) shr 16).toByte(),
        ((toUInt() and 0xFF000000.toUInt()) shr 24).toByte())
}

/**
 * High byte first, the reverse of toArray4; 0x1234 gives [0x12, 0x34].
 */
fun Int.toArray2(): ByteArray {
    return byteArrayOf(((toUInt() and 0xFF00.toUInt()) shr 8).toByte(),
        (toUInt() and 0xFF.toUInt()).toByte())
}

fun Int.toArray1(): ByteArray {
    return byteArrayOf((toUInt() and 0xFF.toUInt()).toByte())
}
