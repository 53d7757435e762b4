// Stand-in for the WheelView library's WheelView (not served by any registry): shows the
// selected item of its adapter with its neighbours above and below; a vertical fling or drag
// moves the selection by whole items and tells the listener.
package com.zyyoona7.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zyyoona7.wheel.adapter.ArrayWheelAdapter;

import picker.WheelItemSelectedListener;

public class WheelView extends View {

    private static final int VISIBLE_ITEMS = 5;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ArrayWheelAdapter<?> adapter;
    private int selectedPosition;
    private WheelItemSelectedListener listener;
    private float downY;

    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdapter(ArrayWheelAdapter<?> adapter) {
        this.adapter = adapter;
        selectedPosition = clamp(selectedPosition);
        invalidate();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /** Selects position (kept inside the adapter's items) and tells the listener. */
    public void setSelectedPosition(int position) {
        int next = clamp(position);
        if (next == selectedPosition) {
            return;
        }
        selectedPosition = next;
        invalidate();
        if (listener != null && adapter != null) {
            listener.onItemSelected(this, adapter, selectedPosition);
        }
    }

    /** Sets the typeface; bold selected makes the selected item bold. */
    public void setTypeface(Typeface typeface, boolean boldSelected) {
        // One paint draws every item here, so boldSelected makes all items bold, while WheelView
        // bolds only the selected one.
        paint.setTypeface(boldSelected ? Typeface.create(typeface, Typeface.BOLD) : typeface);
        invalidate();
    }

    public void setOnItemSelectedListener(WheelItemSelectedListener listener) {
        this.listener = listener;
    }

    private int clamp(int position) {
        if (adapter == null || adapter.getItemCount() == 0) {
            return Math.max(0, position);
        }
        return Math.max(0, Math.min(adapter.getItemCount() - 1, position));
    }

    private float itemHeight() {
        return Math.max(1f, getHeight() / (float) VISIBLE_ITEMS);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                // The selection moves only when the finger lifts, by the drag rounded to whole
                // items, with no scrolling while dragging and no fling momentum as in WheelView;
                // on a 500 px view (100 px items) a 260 px upward drag moves 3 items on.
                int steps = Math.round((downY - event.getY()) / itemHeight());
                setSelectedPosition(selectedPosition + steps);
                performClick();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (adapter == null) {
            return;
        }
        float height = itemHeight();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(height * 0.5f);
        for (int i = -VISIBLE_ITEMS / 2; i <= VISIBLE_ITEMS / 2; i++) {
            int position = selectedPosition + i;
            if (position < 0 || position >= adapter.getItemCount()) {
                continue;
            }
            paint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
            float y = getHeight() / 2f + i * height + height * 0.2f;
            canvas.drawText(String.valueOf(adapter.getItem(position)), getWidth() / 2f, y, paint);
        }
    }
}
