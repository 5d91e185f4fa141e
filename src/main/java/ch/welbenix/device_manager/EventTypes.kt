/*
 * Lists the event names the device manager reports, and exposes each one as its enum name string,
 * either as a list or as a map from each name to itself.
 */
package ch.welbenix.device_manager

enum class EventTypes {
    stoppedScanning,
    deviceDiscovered,
    deviceDidConnect,
    deviceDidDisconnectUnexpectedly,
    deviceDidDisconnect,
    firmwareUpdateComplete,
    firmwareUpdateStatus,
    didGetDeviceInfo,
    didGetSettingValues,
    didSetSettingValues,
    didGetImageCodes,
    storeImageStatus,
    didStoreImage,
    didDeleteImage,
    didResetParametersToDefault,
    error;

    val type get() = this.toString()

    companion object {
        fun casesAsStrings() = EventTypes.values().map { it.type }

        fun casesAsDictionary() = EventTypes.values().associate { it.type to it.type }
    }
}
