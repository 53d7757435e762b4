/*
 * Turns a three-argument drawing callback into a Compose Shape. Each createOutline call makes a
 * fresh Path, lets the callback draw into it using the converted bounds and the layout direction,
 * closes it and wraps it as a generic Outline.
 */
package app.graphics;

import androidx.compose.ui.graphics.Outline;
import androidx.compose.ui.graphics.Path;
import androidx.compose.ui.graphics.Shape;
import androidx.compose.ui.graphics.AndroidPath_androidKt;
import androidx.compose.ui.unit.LayoutDirection;

import functions.TriFunction;
import geometry.SizeConversions;
import androidx.compose.ui.unit.Density;

public final class OutlineShape implements Shape {
    private final TriFunction outlineBuilder;

    public OutlineShape(TriFunction outlineBuilder) {
        super();
        this.outlineBuilder = outlineBuilder;
    }

    @Override
    public Outline createOutline(long bounds, LayoutDirection layoutDirection, Density density) {
        // A new Path is made on every call, so contours from earlier outlines never build up in
        // the result.
        Path path = AndroidPath_androidKt.Path();
        this.outlineBuilder.invoke(path, SizeConversions.toBounds(bounds), layoutDirection);
        // Closing after the callback ends the last contour even if the callback left it open.
        path.close();
        return new Outline.Generic(path);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        OutlineShape otherOutlineShape = other instanceof OutlineShape ? (OutlineShape) other : null;
        // Builders are compared by reference, not by equals, so two shapes are equal only when
        // they wrap the very same callback object. This matches hashCode, which uses the builder's
        // hash.
        return (otherOutlineShape != null ? otherOutlineShape.outlineBuilder : null) == this.outlineBuilder;
    }

    @Override
    public int hashCode() {
        return this.outlineBuilder.hashCode();
    }
}
