// Stand-in for the easy-guide library's CommonGuideLayer (not served by any registry): dims
// the screen, cuts a highlight around each target view (or lets an OnHighLightDrawListener
// draw it) and places an extra view next to the target.
package com.github.easyguide.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import guidelayer.GuideLayerController;

public class CommonGuideLayer extends AbsGuideLayer {

    /** Draws the highlight of target index inside rect. */
    public interface OnHighLightDrawListener {
        void onDraw(int index, Rect rect, Canvas canvas, Paint paint);
    }

    /** Hears a tap on the layer. */
    public interface OnLayerClickListener {
        void onClick(int index, GuideLayerController controller);
    }

    private final Context context;
    private final List<View> targets = new ArrayList<>();
    private View extraView;
    private int offsetX;
    private int offsetY;
    private Location vertical;
    private Location horizontal;
    private OnHighLightDrawListener drawListener;
    private OnLayerClickListener clickListener;

    public CommonGuideLayer(Context context) {
        this.context = context;
    }

    /** Adds a target to highlight. */
    public CommonGuideLayer addHighlightTarget(View target) {
        targets.add(target);
        return this;
    }

    /** Shows view next to the first target, moved by the offsets. */
    public CommonGuideLayer withExtraView(View view, int offsetX, int offsetY, Location vertical, Location horizontal) {
        this.extraView = view;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.vertical = vertical;
        this.horizontal = horizontal;
        return this;
    }

    public CommonGuideLayer setOnHighLightDrawListener(OnHighLightDrawListener listener) {
        drawListener = listener;
        return this;
    }

    public CommonGuideLayer setOnLayerClickListener(OnLayerClickListener listener) {
        clickListener = listener;
        return this;
    }

    @Override
    protected View makeView(ViewGroup parent, GuideLayerController controller) {
        final List<Rect> rects = new ArrayList<>();
        int[] parentPos = new int[2];
        parent.getLocationOnScreen(parentPos);
        for (View target : targets) {
            int[] pos = new int[2];
            target.getLocationOnScreen(pos);
            int left = pos[0] - parentPos[0];
            int top = pos[1] - parentPos[1];
            rects.add(new Rect(left, top, left + target.getWidth(), top + target.getHeight()));
        }
        FrameLayout layer = new FrameLayout(context) {
            private final Paint dim = new Paint();
            private final Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);

            {
                setWillNotDraw(false);
                setLayerType(LAYER_TYPE_SOFTWARE, null);
                dim.setColor(Color.argb(160, 0, 0, 0));
                clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            }

            @Override
            protected void onDraw(Canvas canvas) {
                canvas.drawRect(0, 0, getWidth(), getHeight(), dim);
                for (int i = 0; i < rects.size(); i++) {
                    if (drawListener != null) {
                        drawListener.onDraw(i, rects.get(i), canvas, clear);
                    } else {
                        canvas.drawRect(rects.get(i), clear);
                    }
                }
            }
        };
        layer.setClickable(true);
        layer.setOnClickListener(view -> {
            if (clickListener != null) {
                clickListener.onClick(0, controller);
            }
        });
        if (extraView != null) {
            if (extraView.getParent() instanceof ViewGroup) {
                ((ViewGroup) extraView.getParent()).removeView(extraView);
            }
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            Rect target = rects.isEmpty() ? new Rect() : rects.get(0);
            params.leftMargin = (horizontal == Location.ALIGN_LEFT ? target.left : 0) + offsetX;
            if (vertical == Location.TO_TOP) {
                extraView.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                params.topMargin = target.top - extraView.getMeasuredHeight() + offsetY;
            } else {
                params.topMargin = target.bottom + offsetY;
            }
            layer.addView(extraView, params);
        }
        return layer;
    }
}
