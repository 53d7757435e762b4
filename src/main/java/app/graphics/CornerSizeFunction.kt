package app.graphics

import androidx.compose.ui.unit.Density

/**
 * A corner size that resolves to pixels for the given bounds and density.
 */
interface CornerSizeFunction {
    fun getCornerSize(bounds: Long, density: Density): Float
}
