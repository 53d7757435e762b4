// Stand-in for MPAndroidChart's BarData (not served by any registry), under the renamed name
// t7.a_2 that app code uses: the bar data sets, the bar width (x), the value formatter (t);
// f counts the sets, e(i) gives one, v gives a group's width, s notes a data change.
package t7;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class a_2 {
    private final List<b_2> sets = new ArrayList<>();
    private float barWidth = 0.85f;
    private u7.d_2 formatter;

    public a_2(b_2... sets) {
        this.sets.addAll(Arrays.asList(sets));
    }

    /** Number of data sets. */
    public int f() {
        return sets.size();
    }

    /** The data set at index. */
    public b_2 e(int index) {
        return sets.get(index);
    }

    /** Notes that the entries changed; nothing is cached here. */
    public void s() {
    }

    /** Sets the value formatter. */
    public void t(u7.d_2 formatter) {
        this.formatter = formatter;
    }

    /** Sets the bar width, in x units. */
    public void x(float width) {
        barWidth = width;
    }

    public float getBarWidth() {
        return barWidth;
    }

    public u7.d_2 getFormatter() {
        return formatter;
    }

    /** Width of one group of bars: one bar and its space per set, then the group space. */
    public float v(float groupSpace, float barSpace) {
        return sets.size() * (barWidth + barSpace) + groupSpace;
    }

    /** Places the bars of each x side by side, groups starting at fromX. */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        float groupWidth = v(groupSpace, barSpace);
        int groups = 0;
        for (b_2 set : sets) {
            groups = Math.max(groups, set.getEntries().size());
        }
        for (int g = 0; g < groups; g++) {
            float start = fromX + g * groupWidth + groupSpace / 2f;
            for (int s = 0; s < sets.size(); s++) {
                List<c_2> entries = sets.get(s).getEntries();
                if (g < entries.size()) {
                    entries.get(g).x = start + s * (barWidth + barSpace) + barSpace / 2f + barWidth / 2f;
                }
            }
        }
    }
}
