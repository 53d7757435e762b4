// Stand-in for the autoimageslider library's SliderViewAdapter under the renamed name that
// app code extends (not served by any registry): d() counts, u() makes and t() binds a page,
// i() tells the slider that the data changed; b_2 is its ViewHolder (a is its itemView).
package com.smarteist.autoimageslider;

import android.view.View;
import android.view.ViewGroup;

public abstract class c_2<VH extends c_2.b_2> extends SliderViewAdapter<VH> {

    @Override
    public abstract int d();

    public abstract void t(VH viewHolder, int position);

    public abstract VH u(ViewGroup parent);

    public void i() {
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return d();
    }

    @Override
    public final VH onCreateViewHolder(ViewGroup parent) {
        return u(parent);
    }

    @Override
    public final void onBindViewHolder(VH viewHolder, int position) {
        t(viewHolder, position);
    }

    public static class b_2 extends SliderViewAdapter.ViewHolder {
        /** Same as itemView. */
        public final View a;

        public b_2(View itemView) {
            super(itemView);
            a = itemView;
        }
    }
}
