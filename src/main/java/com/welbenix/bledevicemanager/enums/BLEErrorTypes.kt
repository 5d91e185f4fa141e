/*
 * Categories under which BLE failures are logged.
 */
package com.welbenix.bledevicemanager.enums

enum class BLEErrorTypes {
    scan,
    read,
    write,
    connection,
    messageExchangeProcess,
    busy;

    companion object {
        /**
         * Maps each case name to itself, e.g. "scan" to "scan".
         */
        fun casesAsDictionary(): Map<String, String> {
            return BLEErrorTypes.values().map { it.toString() to it.toString() }.toMap()
        }
    }
}
