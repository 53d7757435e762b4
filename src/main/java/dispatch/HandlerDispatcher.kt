package dispatch

import kotlinx.coroutines.D0_2
import kotlinx.coroutines.U_2

/**
 * Sealed, so every subclass must sit in this package and module.
 */
sealed class HandlerDispatcher : D0_2(), U_2 {
    abstract fun getImmediate(): HandlerDispatcher
}
