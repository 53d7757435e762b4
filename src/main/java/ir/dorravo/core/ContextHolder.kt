package ir.dorravo.core

import android.content.Context

/**
 * A wrapper around Android context
 */
internal class ContextHolder(val context: Context)
