/*
 * Keeps per-device state (BLE version, raw info bytes, password) and derives bootloader status
 * from the info bytes.
 */
package com.welbenix.bledevicemanager.ble

import com.welbenix.bledevicemanager.enums.BLEVersion
import com.welbenix.bledevicemanager.enums.BootloaderStates

class DeviceData {
        var bleVersion: BLEVersion? = null
        var info: UByteArray? = null
        var password: ByteArray? = null
        /**
         * Null when info is unset or shorter than 11 bytes; otherwise true only when byte index 10
         * equals the bootloader code 1, so 0 or 2 give false.
         */
        val isInBootloader: Boolean?
            get() {
                val bytes = info ?: return null
                if (bytes.size < 11) {
                    return null
                }
                return bytes[10].toInt() == BootloaderStates.bootloader.code
            }
    }
