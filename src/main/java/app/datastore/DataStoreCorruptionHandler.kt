package app.datastore

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.a_2
import i7.l_2

class DataStoreCorruptionHandler(
    private val produceNewData: l_2,
) : a_2 {

    /**
     * Passes the exception to produceNewData and returns its result unchanged.
     */
    override suspend fun a(exception: CorruptionException): Any? {
        return (produceNewData)(exception)
    }
}
