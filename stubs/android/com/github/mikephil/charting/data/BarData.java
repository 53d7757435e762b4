// Stand-in for MPAndroidChart's BarData (not served by any registry): the bar data sets, the
// bar width and the value formatter; it counts the sets, gives one, gives a group's width and
// notes a data change.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BarData {
    private final List<BarDataSet> sets = new ArrayList<>();
    private float barWidth = 0.85f;
    private ValueFormatter formatter;

    public BarData(BarDataSet... sets) {
        this.sets.addAll(Arrays.asList(sets));
    }

    /** Number of data sets. */
    public int getDataSetCount() {
        return sets.size();
    }

    /** The data set at index. */
    public BarDataSet getDataSetByIndex(int index) {
        return sets.get(index);
    }

    /** Notes that the entries changed; nothing is cached here. */
    public void notifyDataChanged() {
    }

    /** Sets the value formatter. */
    public void setValueFormatter(ValueFormatter formatter) {
        this.formatter = formatter;
    }

    /** Sets the bar width, in x units. */
    public void setBarWidth(float width) {
        barWidth = width;
    }

    public float getBarWidth() {
        return barWidth;
    }

    public ValueFormatter getFormatter() {
        return formatter;
    }

    /** Width of one group of bars: one bar and its space per set, then the group space. */
    public float getGroupWidth(float groupSpace, float barSpace) {
        return sets.size() * (barWidth + barSpace) + groupSpace;
    }

    /** Places the bars of each x side by side, groups starting at fromX. */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        float groupWidth = getGroupWidth(groupSpace, barSpace);
        int groups = 0;
        for (BarDataSet set : sets) {
            groups = Math.max(groups, set.getEntries().size());
        }
        for (int g = 0; g < groups; g++) {
            float start = fromX + g * groupWidth + groupSpace / 2f;
            for (int s = 0; s < sets.size(); s++) {
                List<BarEntry> entries = sets.get(s).getEntries();
                if (g < entries.size()) {
                    entries.get(g).x = start + s * (barWidth + barSpace) + barSpace / 2f + barWidth / 2f;
                }
            }
        }
    }
}
