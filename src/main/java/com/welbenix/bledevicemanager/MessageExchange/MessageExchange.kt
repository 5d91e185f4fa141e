/*
 * Runs a multi-step BLE exchange as a small state machine: `run` starts at step 0 and calls the
 * subclass `process`, which starts some work and later calls `next` to move on, `done` to finish
 * or `abort` to fail. Incoming uplink messages reach `observe` through the observer registered on
 * MessageCentral at construction, and only ids listed in `messageIds` are passed to `onMessage`.
 * Both `done` and `abort` set the step to -1, unregister the observer and then report through the
 * completion callback.
 */
package com.welbenix.bledevicemanager.MessageExchange

import com.welbenix.bledevicemanager.ble.MessageCentral
import com.welbenix.bledevicemanager.ble.UplinkMessage
import com.welbenix.bledevicemanager.enums.BLEErrorTypes
import com.welbenix.bledevicemanager.enums.UplinkMessageId
import com.welbenix.bledevicemanager.util.BLEError
import com.welbenix.bledevicemanager.util.Logger

typealias OnCompletionBlock = (UByteArray, BLEError?) -> Unit

/**
 * Abstract class for transactional exchanges of BLE messages.
 * Subclasses need to implement the processing of the exchange.
 */

abstract class MessageExchange(private val onCompletion: (UByteArray, BLEError?) -> Unit) {
    open var messageIds: List<UplinkMessageId> = emptyList()
    /**
     * Any negative value means finished, so `running` turns false once `done` or `abort` has set
     * the step to -1.
     */
    protected var step: Int = 0
    val running: Boolean
        get() = step >= 0

    /**
     * Unregister function returned by MessageCentral.addObserver; while it is non-null,
     * `startObservingMessages` does not register a second observer.
     */
    var remover: (() -> Unit)? = null

    init {
        startObservingMessages()
        step = 0
    }

    fun observe(message: UplinkMessage) {
        if (messageIds.isEmpty() || !messageIds.contains(message.messageId)) {
            return
        }
        onMessage(message.messageId, message.payload)
    }

    fun startObservingMessages() {
        if (remover != null) {
            Logger.debug("Already observing")
            return
        }
        remover = MessageCentral.addObserver {
            observe(it)
        }
    }

    fun stopObservingMessages(done: () -> Unit) {
        remover?.invoke()
        done()
    }

    fun run() {
        step = 0
        process(step)
    }

    /**
     * With `expectedStep`, a callback that fires after the exchange has moved on aborts instead of
     * advancing twice: next(0) at step 0 moves to step 1 and runs process(1), while next(0) at
     * step 1 aborts. `jumpToStep` sets the step directly instead of adding one.
     */
    fun next(expectedStep: Int? = null, jumpToStep: Int? = null) {
        if (!running) {
            Logger.debug("Calling 'next()' on a terminated MessageExchange")
            return
        }
        if (expectedStep != null && step != expectedStep) {
            abort("Wrong step when calling next")
            return
        }
        if (jumpToStep != null) {
            step = jumpToStep
            process(step)
            return
        }
        step += 1
        process(step)
    }

    fun done(data: UByteArray, expectedStep: Int? = null) {
        if (!running) {
            Logger.debug("Calling 'done()' on a terminated MessageExchange")
            return
        }
        if (expectedStep != null && step != expectedStep) {
            abort("Wrong step when calling done", BLEErrorTypes.messageExchangeProcess)
            return
        }
        step = -1
        Logger.debug("Exchange Done")
        stopObservingMessages {
            Logger.debug("Exchange stopped observing")
            onCompletion(data, null)
        }
    }

    fun abort(error: BLEError) {
        abort(error.message, error.errorType)
    }

    /**
     * Open so subclasses can add work before failing; the BLEError overload and the step checks in
     * `next` and `done` also go through any override. The caller receives an empty array together
     * with the error.
     */
    open fun abort(message: String? = null, errorType: BLEErrorTypes = BLEErrorTypes.messageExchangeProcess) {
        val message = message ?: "${this::class.simpleName} Failed for unknown reasons"
        step = -1
        stopObservingMessages {
            onCompletion(
                ubyteArrayOf(),
                BLEError(
                    errorType,
                    message
                )
            )
        }
    }

    abstract fun process(step: Int)
    abstract fun onMessage(id: UplinkMessageId, payload: UByteArray)
}
