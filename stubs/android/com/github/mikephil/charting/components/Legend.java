// Stand-in for MPAndroidChart's Legend (not served by any registry), with its alignment and
// orientation enums; H and I keep the renamed names that app code uses. The plain chart
// stand-in draws no legend; the settings are only kept.
package com.github.mikephil.charting.components;

import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

public class Legend extends ComponentBase {

    /** Vertical alignment. */
    public enum LegendVerticalAlignment { TOP, CENTER, BOTTOM }

    /** Horizontal alignment. */
    public enum LegendHorizontalAlignment { LEFT, CENTER, RIGHT }

    /** Orientation. */
    public enum LegendOrientation { HORIZONTAL, VERTICAL }

    private List entries = new ArrayList();
    private LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.BOTTOM;
    private LegendHorizontalAlignment horizontalAlignment = LegendHorizontalAlignment.LEFT;
    private LegendOrientation orientation = LegendOrientation.HORIZONTAL;
    private boolean drawInside;
    private Typeface typeface;
    private float entrySpace;

    /** Sets the legend entries. */
    public void H(List entries) {
        this.entries = entries;
    }

    public void setVerticalAlignment(LegendVerticalAlignment alignment) {
        verticalAlignment = alignment;
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
        horizontalAlignment = alignment;
    }

    public void setOrientation(LegendOrientation orientation) {
        this.orientation = orientation;
    }

    /** Draws the legend inside the chart. */
    public void setDrawInside(boolean inside) {
        drawInside = inside;
    }

    public void I(Typeface typeface) {
        this.typeface = typeface;
    }

    /** Sets the space between entries. */
    public void setYEntrySpace(float space) {
        entrySpace = space;
    }
}
