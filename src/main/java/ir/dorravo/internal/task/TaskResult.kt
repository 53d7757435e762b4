/*
 * Lets a task report its outcome by invoking whichever of the three caller-supplied callbacks
 * matches.
 */
package ir.dorravo.internal.task

class TaskResult(
    private val onSuccess: () -> Unit,
    private val onRetry: () -> Unit,
    private val onFailure: () -> Unit
) {
    fun success() {
        onSuccess()
    }

    fun retry() {
        onRetry()
    }

    fun failure() {
        onFailure()
    }
}
