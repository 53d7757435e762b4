/*
 * Builds WorkManager input Data from key-value pairs by spreading them into workDataOf.
 */
package ir.dorravo.internal.task

import androidx.work.workDataOf

internal fun taskDataOf(vararg pairs: Pair<String, Any?>) = workDataOf(*pairs)
