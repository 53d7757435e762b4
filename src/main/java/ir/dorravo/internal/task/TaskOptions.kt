package ir.dorravo.internal.task

import androidx.work.BackoffPolicy
import androidx.work.NetworkType

import ir.dorravo.utils.common.Time

import kotlin.reflect.KClass

/**
 * Handles things that are needed to precisely configure a task before execution
 */
internal abstract class TaskOptions {
    /**
     * Optional settings default to null, and maxAttemptsCount to -1. Subclasses override only the
     * settings they need.
     */
    abstract fun task(): KClass<out Task>

    abstract fun networkType(): NetworkType

    open fun backoffDelay(): Time? = null

    open fun backoffPolicy(): BackoffPolicy? = null

    open fun maxAttemptsCount(): Int = -1

    open fun taskId(): String? = null
}
