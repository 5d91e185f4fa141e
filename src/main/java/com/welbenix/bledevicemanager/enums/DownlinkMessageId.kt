/*
 * Codes of outgoing messages, written as the first byte of a Message frame.
 */
package com.welbenix.bledevicemanager.enums

enum class DownlinkMessageId(val code: Int) {
    enterPassword(1),
    heartBeat(0),
    deviceInfo(0),
    deviceInfo2(4),
    reset(3),
    resetSettings(0x10),
    getSetting(0x11),
    storeSetting(0x12),
    goToBootloader(5),
    isReadyForFirmwareUpdate(6),
    firmwareUpdateHeader(7),
    firmwareDatePacket(8),
    firmwareTransferFinish(9),
    isAppRunning(0xA),
    firmwareDatePacketBLE5(0xB),
    storeImageHeader(0x20),
    storeImageData(0x21),
    storeImageDataBLE5(0x22),
    storeImageFinish(0x23),
    deleteImage(0x24),
    getImageCodeBatch(0x25);

    companion object {
        /**
         * Searches in declaration order, so a code shared by several cases, such as 0 for
         * heartBeat and deviceInfo, resolves to the earliest one, heartBeat; an unlisted code
         * gives null.
         */
        fun fromCode(code: Int): DownlinkMessageId? {
            return DownlinkMessageId.values().firstOrNull { it.code == code }
        }

        /**
         * Maps each case name to its code; keys stay distinct even where codes repeat, because the
         * names differ.
         */
        fun casesAsDictionary(): Map<String, Int> {
            return DownlinkMessageId.values().map { it.toString() to it.code }.toMap()
        }
    }
}
