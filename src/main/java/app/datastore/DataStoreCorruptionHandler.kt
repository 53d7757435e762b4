/*
 * Adapts a plain function into a DataStore CorruptionHandler: when DataStore reports a
 * CorruptionException, whatever the function returns for that exception is used as the replacement
 * data.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.datastore

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.CorruptionHandler
import kotlin.jvm.functions.Function1

class DataStoreCorruptionHandler(
    private val produceNewData: Function1<CorruptionException, Any?>,
) : CorruptionHandler<Any?> {

    override suspend fun handleCorruption(exception: CorruptionException): Any? {
        return (produceNewData)(exception)
    }
}
