/*
 * Device run-state codes; DeviceData compares info byte 10 against bootloader's code.
 */
package com.welbenix.bledevicemanager.enums

enum class BootloaderStates(val code: Int) {
    firmware(0),
    bootloader(1),
    willGoToFirmware(2)
}
