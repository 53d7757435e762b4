/*
 * Holds the emitter's duration in milliseconds and its spawn interval, set by withFraction to
 * 1/divisor seconds.
 */
package app.confetti

import java.util.concurrent.TimeUnit

class EmitterBuilder(emitter: EmitterConfig) {

    val durationMs: Long = TimeUnit.MILLISECONDS.convert(emitter.duration, emitter.timeUnit)

    var fraction = 0f
        private set

    fun withFraction(divisor: Int): EmitterBuilder {
        fraction = (1f) / divisor
        return this
    }
}
