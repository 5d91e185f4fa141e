/*
 * Carries a parsed incoming message: its identifier and the unsigned payload bytes that follow the
 * code byte.
 */
package com.welbenix.bledevicemanager.ble

import com.welbenix.bledevicemanager.enums.UplinkMessageId

class UplinkMessage(val messageId: UplinkMessageId, val payload: UByteArray)
