/*
 * A named handle that forwards each recorded value, with or without attributes, to its Aggregator
 * along with itself.
 */
package app.metrics

class Instrument(
    val name: String,
    _aggregatorHandle: Aggregator
) {

    private val aggregator: Aggregator = _aggregatorHandle

    fun record(value: Long) {
        aggregator.record(this, value)
    }

    fun recordWithAttributes(value: Long, attributes: Map<String, Any>) {
        aggregator.recordWithAttributes(this, value, attributes)
    }
}
