/*
 * Keeps discovered Bluetooth devices in LiveData, changing the list only through posts to the main
 * looper, and exposes it mapped to BLEDevice objects made from each device's address and name.
 * getDevice searches the current value by address and reports misses to Logger.
 */
package com.welbenix.bledevicemanager.viewmodel

import android.bluetooth.BluetoothDevice
import android.os.Handler
import android.os.Looper

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations

import com.welbenix.bledevicemanager.ble.BLEDevice
import com.welbenix.bledevicemanager.enums.BLEErrorTypes
import com.welbenix.bledevicemanager.util.Logger

import java.util.LinkedList

/**
 * The BLE peripheral devices
 */

class DevicesModel {
    val devices: MutableLiveData<LinkedList<BluetoothDevice>> by lazy {MutableLiveData<LinkedList<BluetoothDevice>>()}
    /**
     * Recomputed on each new devices value while it is observed; nothing is emitted before the
     * first reset runs.
     */
    val bleDevices: LiveData<List<BLEDevice>> = Transformations.map(devices) { devices ->
        devices.map { device -> BLEDevice(device.address, device.name) }
    }

    fun reset() {
        Handler(Looper.getMainLooper()).post {
            devices.value = LinkedList()
        }
    }

    fun addIfUnique(device: BluetoothDevice) {
        // Runs on the main looper after any reset posted before it, so the list it changes is the
        // current one. It throws if no reset was ever posted.
        Handler(Looper.getMainLooper()).post {
            if (!devices.value!!.contains(device)) {
                // The same list is changed in place and then set again so that observers are
                // notified.
                val tempDevices = devices.value
                tempDevices?.add(device)
                devices.value = tempDevices
            }
        }
    }

    fun getDevice(deviceId: String): BluetoothDevice? {
        // Reads the value now, so a device whose add is still queued is not found.
        devices.value?.let { devices ->
            val device = devices.firstOrNull { it.address == deviceId }
            device?.let { eligeableDevice ->
                return eligeableDevice
            } ?: kotlin.run {
                Logger.error(BLEErrorTypes.connection, "Device with address $deviceId does no longer exist")
            }
            return null
        }
        Logger.error(BLEErrorTypes.connection, "No devices")
        return null
    }
}
