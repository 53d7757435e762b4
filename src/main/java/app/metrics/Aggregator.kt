package app.metrics

/**
 * Receives the values an [Instrument] records, keyed by that instrument.
 */
interface Aggregator {
    fun record(instrument: Instrument, value: Long)

    fun recordWithAttributes(instrument: Instrument, value: Long, attributes: Map<String, Any>)
}
