// Используются внутренние API стандартной библиотеки и kotlinx.coroutines.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package coroutines.support

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.jvm.internal.probeCoroutineResumed

import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.DispatchException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

/**
 * Запускает блок сразу в текущем потоке и передаёт результат в [completion],
 * если блок не приостановился.
 */
@Suppress("UNCHECKED_CAST")
internal fun <R, T> startCancellable(block: suspend R.() -> T, receiver: R, completion: Continuation<T>) {
    // The probe may wrap completion for debug tooling, so every later resume goes through the
    // returned continuation.
    val actualCompletion = probeCoroutineCreated(completion)
    val value = try {
        val context = actualCompletion.context
        // The coroutine's thread-context elements are active only during the synchronous start and
        // are restored in finally even if the block throws.
        val oldValue = updateThreadContext(context, null)
        try {
            probeCoroutineResumed(actualCompletion)
            // Runs the block on the current thread without an interceptor, up to its first
            // suspension.
            block.startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        // A DispatchException is unwrapped, and every thrown failure reaches completion as a
        // failed Result instead of propagating.
        val exception = if (e is DispatchException) e.cause else e
        actualCompletion.resumeWith(Result.failure(exception))
        return
    }
    // If the block suspended, it resumes completion itself later, so nothing happens here.
    if (value !== COROUTINE_SUSPENDED) {
        actualCompletion.resumeWith(Result.success(value as T))
    }
}

internal fun <T, R> runWithoutDispatch(
    subscriptionPrompt: ScopeCoroutine<T>,
    receiver: R,
    block: suspend R.() -> T,
): Any? = runCoroutine(subscriptionPrompt, dispatch = false, receiver, block)

internal fun <T, R> runWithDispatch(
    subscriptionPrompt: ScopeCoroutine<T>,
    receiver: R,
    block: suspend R.() -> T,
): Any? = runCoroutine(subscriptionPrompt, dispatch = true, receiver, block)

/**
 * Выполняет блок без диспетчеризации и возвращает его результат
 * либо [COROUTINE_SUSPENDED], если завершение ещё не наступило.
 */
private fun <T, R> runCoroutine(
    subscriptionPrompt: ScopeCoroutine<T>,
    dispatch: Boolean,
    receiver: R,
    block: suspend R.() -> T,
): Any? {
    val result = try {
        block.startCoroutineUninterceptedOrReturn(receiver, subscriptionPrompt)
    } catch (e: DispatchException) {
        // A dispatch failure marks the scope as completing with the cause and rethrows that cause
        // to the caller.
        subscriptionPrompt.makeCompleting(CompletedExceptionally(e.cause))
        throw e.cause
    } catch (e: Throwable) {
        // Other exceptions become a result, so they pass through normal scope completion.
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    // COMPLETING_WAITING_CHILDREN means children are still running, so the caller must suspend
    // until they finish.
    val state = subscriptionPrompt.makeCompletingOnce(result)
    if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED

    subscriptionPrompt.afterCompletionUndispatched()
    return when (state) {
        is CompletedExceptionally -> {
            // Without dispatch, a timeout belonging to this scope is not thrown; the block's own
            // result is returned instead. For example, if the block returned 5, the caller gets 5.
            if (dispatch || isAlive(subscriptionPrompt, state.cause)) throw state.cause
            if (result is CompletedExceptionally) throw result.cause else result
        }
        else -> state.unboxState()
    }
}

/**
 * Returns false only for a TimeoutCancellationException raised by this very job; timeouts from
 * other coroutines count as real failures.
 */
private fun isAlive(job: ScopeCoroutine<*>, exception: Throwable): Boolean =
    exception !is TimeoutCancellationException || exception.coroutine !== job
