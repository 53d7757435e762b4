// Stand-in for the WheelView library's ArrayWheelAdapter (not served by any registry), under
// the renamed name a_2 that app code uses: the items a wheel shows; h replaces them.
package com.zyyoona7.wheel.adapter;

import java.util.ArrayList;
import java.util.List;

public class a_2<T> {
    private final List<T> items = new ArrayList<>();

    public a_2(List<T> items) {
        h(items);
    }

    /** Replaces the items. */
    public void h(List<T> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    public int getItemCount() {
        return items.size();
    }

    public T getItem(int position) {
        return items.get(position);
    }
}
