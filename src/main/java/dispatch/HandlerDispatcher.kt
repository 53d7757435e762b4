/*
 * Sealed base for main coroutine dispatchers with delay support and an immediate variant.
 */
package dispatch

import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.Delay

@OptIn(kotlinx.coroutines.InternalCoroutinesApi::class) sealed class HandlerDispatcher : MainCoroutineDispatcher(), Delay {
    abstract fun getImmediate(): HandlerDispatcher
}
