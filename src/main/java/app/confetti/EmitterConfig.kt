/*
 * Duration and time unit of an emission; withFraction turns it into an EmitterBuilder spawning
 * divisor particles per second.
 */
package app.confetti

import java.util.concurrent.TimeUnit

data class EmitterConfig(val duration: Long, val timeUnit: TimeUnit) {

    fun withFraction(fraction: Int): EmitterBuilder {
        return EmitterBuilder(this).withFraction(fraction)
    }

    override fun toString(): String {
        return "Emitter(duration=$duration, timeUnit=$timeUnit)"
    }
}
