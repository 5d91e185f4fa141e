/*
 * Codes of incoming messages, read from the first byte of each frame. Every value has the high bit
 * set, and most are their downlink request code plus 0x80, e.g. reset 3 and resetConfirm 0x83.
 */
package com.welbenix.bledevicemanager.enums

enum class UplinkMessageId(val code: Int) {
    deviceInfo(0x80),
    deviceInfo2(0x84),
    accessAllowed(0x81),
    resetConfirm(0x83),
    startingBootloader(0x85),
    readyForFirmwareUpdate(0x86),
    firmwareHeaderReceived(0x87),
    lastCorrectFirmwareData(0x88),
    firmwareTransferCorrect(0x89),
    appIsRunning(0x8A),
    lastCorrectFirmwareDataBLE5(0x8B),
    resetSettingCorrect(0x90),
    getSetting(0x91),
    storeSettingCorrect(0x92),
    imageHeaderWasCorrect(0xA0),
    lastCorrectImageData(0xA1),
    lastCorrectImageDataBLE5(0xA2),
    storingImageWasCorrect(0xA3),
    deletingImageWasCorrect(0xA4),
    imageCodes(0xA5),
    imageCodesBLE5(0xA6),

    messageUnknown(0xFF),
    ;

    companion object {
        /**
         * Compares as unsigned so bytes at 0x80 and above match; returns null for unlisted codes,
         * which MessageCentral logs and drops.
         */
        fun fromCode(code: UInt): UplinkMessageId? {
            return UplinkMessageId.values().firstOrNull { it.code.toUInt() == code }
        }
    }
}
