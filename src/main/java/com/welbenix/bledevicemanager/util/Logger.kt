/*
 * Sends debug and error messages to the Android log under one tag, and passes each error on to a
 * single registered listener, if there is one.
 */
package com.welbenix.bledevicemanager.util

import android.util.Log

import com.welbenix.bledevicemanager.enums.BLEErrorTypes

object Logger {

    private var TAG: String = "BLEDeviceManager"
    private var onError: ((BLEError) -> Unit)? = null

    /**
     * A second call replaces the first listener and only logs that it did.
     */
    fun listenToErrors(listener: (BLEError) -> Unit): ((BLEError) -> Unit) {
        if (onError != null) {
            Log.e(TAG, "Replacing existing Error Listener. This should never happen!")
        }
        onError = listener
        return listener
    }

    fun debug(message: String) {
        Log.d(TAG, message)
    }

    fun error(error: BLEErrorTypes, message: String) {
        error(BLEError(error, message))
    }

    fun error(error: BLEError) {
        Log.e(TAG, "ERROR: ${error.errorType} - ${error.message} - code: ${error.code ?: "None"}")
        onError?.invoke(error)
    }

}
