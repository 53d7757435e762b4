// Stand-in for the autoimageslider library's SliderView (not served by any registry): shows
// one page of its adapter at a time and, while auto cycling, moves to the next page every
// scrollTimeInSec seconds.
package com.smarteist.autoimageslider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SliderView extends FrameLayout {

    private SliderViewAdapter adapter;
    private SliderAnimations animation = SliderAnimations.SIMPLETRANSFORMATION;
    private int scrollTimeInSec = 2;
    private int currentPage;
    private boolean autoCycle;

    private final Runnable nextPage = new Runnable() {
        @Override
        public void run() {
            if (!autoCycle || adapter == null || adapter.getCount() == 0) {
                return;
            }
            currentPage = (currentPage + 1) % adapter.getCount();
            showPage();
            postDelayed(this, scrollTimeInSec * 1000L);
        }
    };

    public SliderView(Context context) {
        super(context);
    }

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SliderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSliderAdapter(SliderViewAdapter adapter) {
        setSliderAdapter(adapter, true);
    }

    public void setSliderAdapter(SliderViewAdapter adapter, boolean autoCycle) {
        this.adapter = adapter;
        adapter.attach(this);
        currentPage = 0;
        showPage();
        if (autoCycle) {
            startAutoCycle();
        }
    }

    public SliderViewAdapter getSliderAdapter() {
        return adapter;
    }

    /**
     * The animation is stored but never used, so pages switch with no transition, unlike the
     * library, which applies it as a page transformer.
     */
    public void setSliderTransformAnimation(SliderAnimations animation) {
        this.animation = animation;
    }

    public int getScrollTimeInSec() {
        return scrollTimeInSec;
    }

    public void setScrollTimeInSec(int seconds) {
        scrollTimeInSec = seconds;
    }

    public void startAutoCycle() {
        autoCycle = true;
        removeCallbacks(nextPage);
        postDelayed(nextPage, scrollTimeInSec * 1000L);
    }

    void onDataChanged() {
        showPage();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(nextPage);
        super.onDetachedFromWindow();
    }

    @SuppressWarnings("unchecked")
    private void showPage() {
        removeAllViews();
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        if (currentPage >= adapter.getCount()) {
            currentPage = 0;
        }
        // Each page shown gets a newly created and bound holder, and there is no swiping, unlike
        // the library's ViewPager, which keeps nearby pages and lets the user swipe.
        SliderViewAdapter.ViewHolder holder = adapter.onCreateViewHolder(this);
        adapter.onBindViewHolder(holder, currentPage);
        View page = holder.itemView;
        if (page.getParent() == null) {
            addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }
}
