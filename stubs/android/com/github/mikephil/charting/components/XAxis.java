// Stand-in for MPAndroidChart's XAxis (not served by any registry), with its position enum:
// label position, granularity, label formatter, minimum and maximum, centred labels and three
// drawing switches.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.LargeValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;

public class XAxis extends ComponentBase {

    /** Where the labels go. */
    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition position = XAxisPosition.TOP;
    private float granularity = 1f;
    private ValueFormatter formatter = new LargeValueFormatter();
    private float minimum = Float.NaN;
    private float maximum = Float.NaN;
    private boolean centerLabels;
    private boolean gridLines = true;
    private boolean axisLine = true;
    private boolean labels = true;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    /** Centers labels under bar groups. */
    public void setCenterAxisLabels(boolean center) {
        centerLabels = center;
    }

    public void setDrawAxisLine(boolean draw) {
        axisLine = draw;
    }

    public void setDrawGridLines(boolean draw) {
        gridLines = draw;
    }

    public void setDrawLabels(boolean draw) {
        labels = draw;
    }

    public boolean drawsLabels() {
        return labels;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        this.formatter = formatter;
    }

    public ValueFormatter getFormatter() {
        return formatter;
    }

    /** Sets the maximum. */
    public void setAxisMaximum(float max) {
        maximum = max;
    }

    /** Sets the minimum. */
    public void setAxisMinimum(float min) {
        minimum = min;
    }

    public float getMinimum() {
        return minimum;
    }

    public float getMaximum() {
        return maximum;
    }
}
