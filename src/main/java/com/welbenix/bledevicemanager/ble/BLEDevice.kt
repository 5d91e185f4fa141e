/*
 * Pairs a device's id with its name in a mutable data class.
 */
package com.welbenix.bledevicemanager.ble

data class BLEDevice (
    var id: String = "",
    var name: String = "",
)
