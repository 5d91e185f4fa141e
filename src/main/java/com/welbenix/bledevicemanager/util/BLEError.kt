/*
 * Holds one error's category, optional message and optional numeric code, all read-only.
 */
package com.welbenix.bledevicemanager.util

import com.welbenix.bledevicemanager.enums.BLEErrorTypes

class BLEError(val errorType: BLEErrorTypes, val message: String?, val code: Int? = null)
