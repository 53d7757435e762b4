// Stand-in for MPAndroidChart's LargeValueFormatter (not served by any registry): here the
// value with one decimal.
package com.github.mikephil.charting.formatter;

import java.util.Locale;

public class LargeValueFormatter extends ValueFormatter {
    @Override
    public String getFormattedValue(float value) {
        return String.format(Locale.ENGLISH, "%.1f", value);
    }
}
