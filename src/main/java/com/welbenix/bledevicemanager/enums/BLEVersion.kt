/*
 * Selects between two BLE generations, each with its own service and characteristic UUIDs.
 */
package com.welbenix.bledevicemanager.enums

enum class BLEVersion {
    v4,
    v5;
}
