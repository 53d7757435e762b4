/*
 * Bridges native state-machine observer events to a Kotlin observer object. Native code holds only
 * a Long handle, and each callback object looks up the registered observer in
 * FfiConverterTypeStateMachineObserver.handleMap. It then converts the raw buffers and primitives
 * into Kotlin values and invokes the matching observer method. Exceptions thrown along the way are
 * written into the passed call status instead of crossing the native boundary. The callbacks form
 * one vtable that register hands to the native library, and uniffiFree later drops a handle from
 * the shared map.
 */
package com.welverio.dlplayer

import com.sun.jna.Pointer

/**
 * Each callback is a single shared instance, so one vtable serves every registered observer, and
 * the handle argument alone selects which observer receives an event.
 */
internal object uniffiCallbackInterfaceStateMachineObserver {
    /**
     * Slot 0 of the vtable receives the input name as a RustBuffer and both boolean values as
     * single bytes, which FfiConverterBoolean.lift converts before the observer sees them.
     */
    internal object onBooleanInputValueChange : UniffiCallbackInterfaceStateMachineObserverMethod0 {
        override fun callback(
            uniffiHandle: Long,
            inputName: RustBuffer.ByValue,
            oldValue: Byte,
            newValue: Byte,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            // The lookup runs before the try block below, so anything it throws is not written
            // into uniffiCallStatus by this method.
            val uniffiObj = FfiConverterTypeStateMachineObserver.handleMap.get(uniffiHandle)
    // Every argument is lifted inside this lambda, so a failure while converting the name or
    // values is caught by the same try as a failure in the observer itself.
    val makeCall = { ->
                uniffiObj.onBooleanInputValueChange(
                    FfiConverterString.lift(inputName),
                    FfiConverterBoolean.lift(oldValue),
                    FfiConverterBoolean.lift(newValue),
            )
            }
            // Every observer method returns Unit, so nothing is written to uniffiOutReturn and
            // this consumer ignores its argument.
            val writeReturn = { _: Unit -> }
            // Any exception from the observer is reported back to Rust as an unexpected error
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                // Only Exception subclasses reach this branch. On success the status is never
                // written here.
                uniffiCallStatus.code = 2
                // The message sent back is e.toString(), so a thrown IllegalStateException("bad")
                // arrives as "java.lang.IllegalStateException: bad", lowered into a RustBuffer for
                // the native caller to read.
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }
    /**
     * Slot 1 forwards a single string message to the observer's onCustomEvent.
     */
    internal object onCustomEvent : UniffiCallbackInterfaceStateMachineObserverMethod1 {
        override fun callback(
            uniffiHandle: Long,
            message: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeStateMachineObserver.handleMap.get(uniffiHandle)
    val makeCall = { ->
                uniffiObj.onCustomEvent(
                    FfiConverterString.lift(message),
            )
            }
            val writeReturn = { _: Unit -> }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }
    /**
     * Slot 2 delivers an error message string to the observer. An exception thrown from the
     * observer's own onError is reported through the status like any other callback and is not fed
     * back into onError.
     */
    internal object onError : UniffiCallbackInterfaceStateMachineObserverMethod2 {
        override fun callback(
            uniffiHandle: Long,
            message: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeStateMachineObserver.handleMap.get(uniffiHandle)
    val makeCall = { ->
                uniffiObj.onError(
                    FfiConverterString.lift(message),
            )
            }
            val writeReturn = { _: Unit -> }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }
    /**
     * Slot 3 carries only the name of the input that fired and no value.
     */
    internal object onInputFired : UniffiCallbackInterfaceStateMachineObserverMethod3 {
        override fun callback(
            uniffiHandle: Long,
            inputName: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeStateMachineObserver.handleMap.get(uniffiHandle)
    val makeCall = { ->
                uniffiObj.onInputFired(
                    FfiConverterString.lift(inputName),
            )
            }
            val writeReturn = { _: Unit -> }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }
    /**
     * In slot 4, the old and new values arrive as raw Floats and are passed through
     * FfiConverterFloat.lift, unlike the string variant, whose values come as buffers.
     */
    internal object onNumericInputValueChange : UniffiCallbackInterfaceStateMachineObserverMethod4 {
        override fun callback(
            uniffiHandle: Long,
            inputName: RustBuffer.ByValue,
            oldValue: Float,
            newValue: Float,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeStateMachineObserver.handleMap.get(uniffiHandle)
    val makeCall = { ->
                uniffiObj.onNumericInputValueChange(
                    FfiConverterString.lift(inputName),
                    FfiConverterFloat.lift(oldValue),
                    FfiConverterFloat.lift(newValue),
            )
            }
            val writeReturn = { _: Unit -> }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }
    /**
     * Slot 5 has no payload beyond the handle, so the observer is called with an empty argument
     * list.
     */
    internal object onStart : UniffiCallbackInterfaceStateMachineObserverMethod5 {
        override fun callback(
            uniffiHandle: Long,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeStateMachineObserver.handleMap.get(uniffiHandle)
    val makeCall = { ->
                uniffiObj.onStart(
            )
            }
            val writeReturn = { _: Unit -> }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }
    /**
     * Slot 6 passes the lifted name of the state being entered.
     */
    internal object onStateEntered : UniffiCallbackInterfaceStateMachineObserverMethod6 {
        override fun callback(
            uniffiHandle: Long,
            enteringState: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeStateMachineObserver.handleMap.get(uniffiHandle)
    val makeCall = { ->
                uniffiObj.onStateEntered(
                    FfiConverterString.lift(enteringState),
            )
            }
            val writeReturn = { _: Unit -> }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }
    /**
     * Slot 7 passes the lifted name of the state being left.
     */
    internal object onStateExit : UniffiCallbackInterfaceStateMachineObserverMethod7 {
        override fun callback(
            uniffiHandle: Long,
            leavingState: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeStateMachineObserver.handleMap.get(uniffiHandle)
    val makeCall = { ->
                uniffiObj.onStateExit(
                    FfiConverterString.lift(leavingState),
            )
            }
            val writeReturn = { _: Unit -> }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }
    /**
     * Like onStart, slot 8 has no payload.
     */
    internal object onStop : UniffiCallbackInterfaceStateMachineObserverMethod8 {
        override fun callback(
            uniffiHandle: Long,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeStateMachineObserver.handleMap.get(uniffiHandle)
    val makeCall = { ->
                uniffiObj.onStop(
            )
            }
            val writeReturn = { _: Unit -> }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }
    /**
     * In slot 9, unlike the boolean and numeric variants, the old and new values come as
     * RustBuffers, and each of the three strings is lifted separately in argument order.
     */
    internal object onStringInputValueChange : UniffiCallbackInterfaceStateMachineObserverMethod9 {
        override fun callback(
            uniffiHandle: Long,
            inputName: RustBuffer.ByValue,
            oldValue: RustBuffer.ByValue,
            newValue: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeStateMachineObserver.handleMap.get(uniffiHandle)
    val makeCall = { ->
                uniffiObj.onStringInputValueChange(
                    FfiConverterString.lift(inputName),
                    FfiConverterString.lift(oldValue),
                    FfiConverterString.lift(newValue),
            )
            }
            val writeReturn = { _: Unit -> }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }
    /**
     * Slot 10 lifts previousState before newState, matching the order of the observer method's
     * parameters.
     */
    internal object onTransition : UniffiCallbackInterfaceStateMachineObserverMethod10 {
        override fun callback(
            uniffiHandle: Long,
            previousState: RustBuffer.ByValue,
            newState: RustBuffer.ByValue,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeStateMachineObserver.handleMap.get(uniffiHandle)
    val makeCall = { ->
                uniffiObj.onTransition(
                    FfiConverterString.lift(previousState),
                    FfiConverterString.lift(newState),
            )
            }
            val writeReturn = { _: Unit -> }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }
    /**
     * This callback sits in the vtable's last slot for native code to call when it releases a
     * handle. Removing the entry drops the map's reference to the Kotlin observer.
     */
    internal object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            FfiConverterTypeStateMachineObserver.handleMap.remove(handle)
        }
    }
    /**
     * Argument order fixes the slot each callback lands in and must match the native table layout.
     * The MethodN number of each callback equals its position, from onBooleanInputValueChange at 0
     * to onTransition at 10, with uniffiFree after them. Keeping the table in this object's field
     * holds it and its callbacks reachable while native code may still call them.
     */
    internal var vtable = UniffiVTableCallbackInterfaceStateMachineObserver.UniffiByValue(
        onBooleanInputValueChange,
        onCustomEvent,
        onError,
        onInputFired,
        onNumericInputValueChange,
        onStart,
        onStateEntered,
        onStateExit,
        onStop,
        onStringInputValueChange,
        onTransition,
        uniffiFree,
    )

    // Hands the vtable to the native library
    internal fun register(lib: UniffiLib) {
        // This must run before native code can dispatch any observer event, because only here does
        // the table reach the native side.
        lib.uniffi_welverio_player_fn_init_callback_vtable_statemachineobserver(vtable)
    }
}
