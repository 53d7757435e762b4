// Stand-in for MPAndroidChart's BarDataSet (not served by any registry): entries with a label
// and a bar color.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class BarDataSet extends DataSet {
    private final String label;
    private int color = Color.GRAY;

    public BarDataSet(List entries, String label) {
        super(entries);
        this.label = label;
    }

    /** Sets the bar color. */
    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public String getLabel() {
        return label;
    }
}
