// Stand-in for MPAndroidChart's BarEntry (not served by any registry): one bar's x position
// and height.
package com.github.mikephil.charting.data;

public class BarEntry {
    public float x;
    public final float y;

    public BarEntry(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
