/*
 * Holds the GATT service, write and indicate characteristic UUIDs for each BLE version, plus the
 * standard client characteristic configuration descriptor. The companion functions pick the
 * matching entry for a given BLEVersion.
 */
package com.welbenix.bledevicemanager.enums

import java.util.UUID

enum class UUIDs(val uuidString: String) {
    // BLE 5
    writeBLE5("D973F2E2-B19E-11E2-9E96-0800200C9A66"),
    indicateBLE5("D973F2E1-B19E-11E2-9E96-0800200C9A66"),
    serviceBLE5("D973F2E0-B19E-11E2-9E96-0800200C9A66"),

    // BLE 4
    writeBLE4("00005302-0000-0041-4c50-574953450000"),
    indicateBLE4("00005303-0000-0041-4c50-574953450000"),
    serviceBLE4("00005301-0000-0041-4c50-574953450000"),

    cccd("00002902-0000-1000-8000-00805f9b34fb"),
    ;

    /**
     * Parsed anew from the string on every access.
     */
    val uuid: UUID
        get() {
            return UUID.fromString(uuidString)
        }

    /**
     * Compares as lowercased text because UUID.toString yields lowercase while these constants mix
     * cases; it overloads equals rather than overriding equals(Any?).
     */
    fun equals(uuid: UUID): Boolean {
        return uuid.toString().lowercase() == uuidString.lowercase()
    }

    companion object {
        /**
         * Always the BLE 4 service, whatever version is in use.
         */
        val advertisementService = serviceBLE4

        /**
         * The when is exhaustive over BLEVersion, so a new version needs a branch here and in
         * indicate and service.
         */
        fun write(bleVersion: BLEVersion): UUIDs {
            return when (bleVersion) {
                BLEVersion.v5 -> writeBLE5
                BLEVersion.v4 -> writeBLE4
            }
        }

        fun indicate(bleVersion: BLEVersion): UUIDs {
            return when (bleVersion) {
                BLEVersion.v5 -> indicateBLE5
                BLEVersion.v4 -> indicateBLE4
            }
        }

        fun service(bleVersion: BLEVersion): UUIDs {
            return when (bleVersion) {
                BLEVersion.v5 -> serviceBLE5
                BLEVersion.v4 -> serviceBLE4
            }
        }
    }
}
