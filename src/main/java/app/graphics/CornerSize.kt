/*
 * Gives a corner size fixed in dp that ignores the shape's bounds; equality and hashing depend
 * only on that dp value.
 */
package app.graphics

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

private class CornerSize(
    private val size: Dp,
) : CornerSizeFunction {
    /**
     * The bounds argument is unused: 8.dp at density 2.0 gives 16f for any shape size.
     */
    override fun getCornerSize(bounds: Long, density: Density): Float {
        return density.run { size.toPx() }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CornerSize) return false
        if (size != other.size) return false
        return true
    }

    override fun hashCode(): Int {
        return size.hashCode()
    }

    override fun toString(): String {
        return "CornerSize(size = ${size.value}.dp)"
    }
}
