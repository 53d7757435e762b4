/*
 * Generates confetti particles at a steady rate: emit adds each frame's time to a timer, turns it
 * into whole spawns at one particle per emitterConfig.fraction seconds, and carries the leftover
 * time into the next call. createParticle builds each particle from random picks out of the
 * Party's sizes, shapes and colors, plus a random velocity, size and wobble. spawnTimer and
 * elapsedMs persist across calls, so one instance serves one emission run, and a durationMs of 0
 * means the emitter never expires.
 */
package app.confetti

import android.graphics.Rect
import nl.dionsegijn.konfetti.core.Party
import nl.dionsegijn.konfetti.core.Position
import nl.dionsegijn.konfetti.core.Rotation
import particle.Shape
import particle.Size
import particle.Vector
import java.util.Random
import kotlin.math.cos
import kotlin.math.sin

class ConfettiEmitter(
        private val emitterConfig: EmitterBuilder,
        private val scale: Float,
        private val random: Random = Random()
) : Emitter() {

    /**
     * Seconds of frame time not yet turned into particles; after a spawning call it is below
     * fraction.
     */
    private var spawnTimer = 0f
    private var particleCount = 0
    private var elapsedMs = 0f

    private fun createParticle(party: Party, area: Rect): Particle {
        particleCount++
        val size = party.size[random.nextInt(party.size.size)]
        val absolute = resolveArea(party.position, area)
        val location = Vector(absolute.x, absolute.y)
        val radius = size.radius * scale

        val randomSize = randomSize(size)
        val shape = randomShape(party.shapes)
        val color = party.colors[random.nextInt(party.colors.size)]
        val lifespan = party.timeToLive
        val fadeOutEnabled = party.fadeOutEnabled

        val velocity = randomVelocity(party)
        val rotation = party.damping
        val newX: Float = randomWobble(party.rotation) * party.rotation.multiplier2D
        val newY: Float = randomWobble(party.rotation) * party.rotation.multiplier3D

        return Particle(
            location = location,
            color = color,
            radius = radius,
            size = randomSize,
            shape = shape,
            lifespan = lifespan,
            fadeOut = fadeOutEnabled,
            velocity = velocity,
            rotationSpeed = rotation,
            initialWobble = newY,
            wobbleSpeed = newX,
            scaleFactor = scale
        )
    }

    private fun resolveArea(location: Position, area: Rect): Position.Absolute {
        return when (location) {
            is Position.Relative -> {
                // Relative coordinates are fractions of the draw area, so x 0.5 on a Rect 1080
                // wide gives 540.
                val x = area.width() * location.x.toFloat()
                val y = area.height() * location.y.toFloat()
                Position.Absolute(x, y)
            }
            is Position.Absolute -> Position.Absolute(location.x, location.y)
        }
    }

    private fun randomAngle(party: Party): Double {
        // A zero spread fires every particle at exactly party.angle.
        if (party.spread == 0) {
            return party.angle.toDouble()
        }
        // spread is an Int, so halving truncates: angle 90 with spread 45 gives a uniform angle
        // between 68 and 112.
        val min = party.angle - party.spread / 2
        val max = party.angle + party.spread / 2
        val range = max - min
        return min + random.nextDouble() * range
    }

    private fun randomShape(shapes: List<Shape>): Shape {
        val index = random.nextInt(shapes.size)
        return shapes[index]
    }

    private fun randomSpeed(party: Party): Float {
        // A maxSpeed of -1 means a fixed speed; otherwise the speed is uniform between speed and
        // maxSpeed.
        if (party.maxSpeed == -1f) {
            return party.speed
        }
        val range = party.maxSpeed - party.speed
        return party.speed + random.nextFloat() * range
    }

    private fun randomVelocity(party: Party): Vector {
        val speed = randomSpeed(party)
        val radians = Math.toRadians(randomAngle(party))
        return Vector(
                x = speed * cos(radians).toFloat(),
                y = speed * sin(radians).toFloat()
        )
    }

    private fun randomSize(size: Size): Float {
        // Grows the base by up to variance times itself, so base 10 with variance 0.2 gives 10 to
        // 12.
        val diff = size.base * (random.nextFloat() * size.variance)
        return size.base + diff
    }

    private fun randomWobble(wobble: Rotation): Float {
        if (!wobble.enabled) {
            return 0f
        }
        // factor lies in [-1, 1), so speed 10 with variance 0.5 yields 5 up to 15.
        val factor = random.nextFloat() * 2 - 1
        return wobble.speed + wobble.speed * wobble.variance * factor
    }

    private fun isExpired(): Boolean {
        if (emitterConfig.durationMs == 0L) {
            return false
        }
        return elapsedMs >= emitterConfig.durationMs
    }

    override fun emit(
            timePassedSeconds: Float,
            party: Party,
            drawArea: Rect
    ): List<Particle> {
        spawnTimer += timePassedSeconds

        // On the first call, a frame longer than the whole duration has its accumulated time
        // capped at the duration in seconds.
        val maxDeltaTime = (emitterConfig.durationMs / 1000f)
        if (elapsedMs == 0f && timePassedSeconds > maxDeltaTime) {
            spawnTimer = maxDeltaTime
        }

        val particles = mutableListOf<Particle>()
        if (spawnTimer >= emitterConfig.fraction && !isExpired()) {
            // fraction is seconds per particle: with fraction 0.02 and 0.05 s accumulated, 2
            // particles spawn and 0.01 s carries over.
            val remainder = spawnTimer % emitterConfig.fraction
            val particleCount = (spawnTimer / emitterConfig.fraction).toInt()
            for (n in 1..particleCount) {
                particles.add(createParticle(party, drawArea))
            }
            spawnTimer = remainder
        }

        // elapsedMs advances after spawning, so the expiry check covers only the time before this
        // frame.
        elapsedMs += timePassedSeconds * 1000

        return particles
    }

    override fun isFinished(): Boolean =
            emitterConfig.durationMs > 0L && elapsedMs >= emitterConfig.durationMs
}
