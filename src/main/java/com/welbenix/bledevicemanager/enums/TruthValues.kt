/*
 * Single-byte answer values that the device sends back.
 */
package com.welbenix.bledevicemanager.enums

enum class TruthValues(val code: Int) {
    ANS_NO(0x00),
    ANS_YES(0x01),
    ANS_ERROR(0xFF);

    companion object {
        /**
         * True only for 0x01; null, 0x00, 0xFF or any other byte give false.
         */
        fun isOk(value: UByte?): Boolean {
            val value = value ?: return false
            return value.toInt() == TruthValues.ANS_YES.code
        }
    }
}
