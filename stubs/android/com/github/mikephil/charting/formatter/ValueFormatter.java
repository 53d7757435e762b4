// Stand-in for MPAndroidChart's ValueFormatter (not served by any registry): getFormattedValue
// turns an axis or bar value into its label.
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {
    public abstract String getFormattedValue(float value);
}
