// Stand-in for MPAndroidChart's DataSet (not served by any registry), the base of its data
// sets: a list of bar entries, which setValues replaces.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class DataSet {
    protected final List<BarEntry> entries = new ArrayList<>();

    public DataSet(List entries) {
        setValues(entries);
    }

    /** Replaces the entries. */
    public void setValues(List entries) {
        this.entries.clear();
        for (Object entry : entries) {
            this.entries.add((BarEntry) entry);
        }
    }

    public List<BarEntry> getEntries() {
        return entries;
    }
}
