/*
 * Bridges native callbacks to a Kotlin observer. A table of callback objects is handed to the
 * native library by register; it holds one entry per observer event plus a free hook. The native
 * side then calls those entries with an integer handle. Each event entry resolves the handle
 * through FfiConverterTypeObserver.handleMap, lifts any argument with the matching FfiConverter,
 * and calls the observer method, reporting a thrown exception through the call-status struct. The
 * handle map is the only state the entries share, and uniffiFree removes a handle from it; until
 * register runs, the native library has not been given this table.
 */
package com.welverio.dlplayer

import com.sun.jna.Pointer

internal object uniffiCallbackInterfaceObserver {
    /**
     * Built once when the object initializes. The arguments are positional, so their order must
     * match UniffiByValue's parameter order, and a new observer event needs its entry added in the
     * matching slot.
     */
    internal var vtable = UniffiVTableCallbackInterfaceObserver.UniffiByValue(
        onComplete,
        onFrame,
        onLoad,
        onLoadError,
        onLoop,
        onPause,
        onPlay,
        onRender,
        onStop,
        uniffiFree,
    )

    /**
     * Passes vtable to the native init function. Every entry it references is a singleton object,
     * so the callbacks stay reachable for as long as this object is loaded.
     */
    internal fun register(lib: UniffiLib) {
        lib.uniffi_welverio_player_fn_init_callback_vtable_observer(vtable)
    }

    /**
     * Handles the completion event. Its pattern of looking up the handle, calling the method and
     * catching exceptions is repeated by every event entry below; the entries differ only in the
     * arguments they lift.
     */
    internal object onComplete: UniffiCallbackInterfaceObserverMethod0 {
        override fun callback(
            uniffiHandle: Long,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            // The handle lookup sits outside the try block, so only exceptions raised while
            // calling the observer method are written into uniffiCallStatus.
            val uniffiObj = FfiConverterTypeObserver.handleMap.get(uniffiHandle)
            val makeCall = { 
                uniffiObj.onComplete()
            }
            // onComplete returns Unit, so writeReturn only consumes the result. On success,
            // uniffiCallStatus is left exactly as the caller passed it.
            val writeReturn = { _: Unit -> Unit }
            try {
                writeReturn(makeCall())
            } catch (e: kotlin.Exception) {
                // report the exception back to the Rust side as an unexpected error
                uniffiCallStatus.code = 2
                // e.toString() gives the exception class name followed by its message.
                // FfiConverterString.lower converts that text into the buffer type that error_buf
                // holds.
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }
    internal object onFrame: UniffiCallbackInterfaceObserverMethod1 {
        override fun callback(
            uniffiHandle: Long,
            frameNo: Float,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeObserver.handleMap.get(uniffiHandle)
            // FfiConverterFloat.lift maps the native Float to the Float that onFrame takes;
            // onRender below uses the same conversion.
            val makeCall = { 
                uniffiObj.onFrame(
                    FfiConverterFloat.lift(frameNo),
                )
            }
            val writeReturn = { _: Unit -> Unit }
            try {
                writeReturn(makeCall())
            } catch (e: kotlin.Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }
    internal object onLoad: UniffiCallbackInterfaceObserverMethod2 {
        override fun callback(
            uniffiHandle: Long,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeObserver.handleMap.get(uniffiHandle)
            val makeCall = { 
                uniffiObj.onLoad()
            }
            val writeReturn = { _: Unit -> Unit }
            try {
                writeReturn(makeCall())
            } catch (e: kotlin.Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }
    /**
     * No error detail crosses the boundary in this callback. The native call carries only the
     * handle, so onLoadError is invoked with no arguments.
     */
    internal object onLoadError: UniffiCallbackInterfaceObserverMethod3 {
        override fun callback(
            uniffiHandle: Long,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeObserver.handleMap.get(uniffiHandle)
            val makeCall = { 
                uniffiObj.onLoadError()
            }
            val writeReturn = { _: Unit -> Unit }
            try {
                writeReturn(makeCall())
            } catch (e: kotlin.Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }
    internal object onLoop: UniffiCallbackInterfaceObserverMethod4 {
        override fun callback(
            uniffiHandle: Long,
            loopCount: Int,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeObserver.handleMap.get(uniffiHandle)
            // JNA has no unsigned integer types, so the loop count arrives as a signed Int.
            // FfiConverterUInt.lift supplies the UInt parameter that onLoop declares.
            val makeCall = { 
                uniffiObj.onLoop(
                    FfiConverterUInt.lift(loopCount),
                )
            }
            val writeReturn = { _: Unit -> Unit }
            try {
                writeReturn(makeCall())
            } catch (e: kotlin.Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }
    /**
     * Pause event with no payload; it follows the same lookup, call and catch steps as onComplete.
     */
    internal object onPause: UniffiCallbackInterfaceObserverMethod5 {
        override fun callback(
            uniffiHandle: Long,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeObserver.handleMap.get(uniffiHandle)
            val makeCall = { 
                uniffiObj.onPause()
            }
            val writeReturn = { _: Unit -> Unit }
            try {
                writeReturn(makeCall())
            } catch (e: kotlin.Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }
    /**
     * Play event with no payload; any exception it throws is reported with the same code 2 as the
     * other entries.
     */
    internal object onPlay: UniffiCallbackInterfaceObserverMethod6 {
        override fun callback(
            uniffiHandle: Long,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeObserver.handleMap.get(uniffiHandle)
            val makeCall = { 
                uniffiObj.onPlay()
            }
            val writeReturn = { _: Unit -> Unit }
            try {
                writeReturn(makeCall())
            } catch (e: kotlin.Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }
    /**
     * Mirrors onFrame: it lifts frameNo the same way but dispatches to onRender.
     */
    internal object onRender: UniffiCallbackInterfaceObserverMethod7 {
        override fun callback(
            uniffiHandle: Long,
            frameNo: Float,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeObserver.handleMap.get(uniffiHandle)
            val makeCall = { 
                uniffiObj.onRender(
                    FfiConverterFloat.lift(frameNo),
                )
            }
            val writeReturn = { _: Unit -> Unit }
            try {
                writeReturn(makeCall())
            } catch (e: kotlin.Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }
    /**
     * Stop event with no payload; it follows the same pattern as onPause and onPlay.
     */
    internal object onStop: UniffiCallbackInterfaceObserverMethod8 {
        override fun callback(
            uniffiHandle: Long,
            uniffiOutReturn: Pointer,
            uniffiCallStatus: UniffiRustCallStatus,
        ) {
            val uniffiObj = FfiConverterTypeObserver.handleMap.get(uniffiHandle)
            val makeCall = { 
                uniffiObj.onStop()
            }
            val writeReturn = { _: Unit -> Unit }
            try {
                writeReturn(makeCall())
            } catch (e: kotlin.Exception) {
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(e.toString())
            }
        }
    }

    /**
     * Called by the native side with a handle it no longer needs. After the removal, handleMap no
     * longer holds the Kotlin observer for that handle, so this must come after the last event
     * callback that uses the handle.
     */
    internal object uniffiFree: UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            FfiConverterTypeObserver.handleMap.remove(handle)
        }
    }
}
