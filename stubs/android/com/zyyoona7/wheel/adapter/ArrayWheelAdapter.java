// Stand-in for the WheelView library's ArrayWheelAdapter (not served by any registry): the
// items a wheel shows; setData replaces them.
package com.zyyoona7.wheel.adapter;

import java.util.ArrayList;
import java.util.List;

public class ArrayWheelAdapter<T> {
    private final List<T> items = new ArrayList<>();

    public ArrayWheelAdapter(List<T> items) {
        setData(items);
    }

    /** Replaces the items. */
    public void setData(List<T> items) {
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
