// Stand-in for the AndroidSwipeLayout library's SwipeLayout (not served by any registry):
// its last child is the surface; a horizontal drag moves it aside to show the view added for
// that edge with addDrag, and the listeners hear each move (onUpdate) and the close.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class SwipeLayout extends FrameLayout {

    public enum ShowMode { LayDown, PullOut }

    public enum DragEdge { Left, Top, Right, Bottom }

    public interface SwipeListener {
        void onOpen(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);
    }

    private final Map<DragEdge, View> dragViews = new EnumMap<>(DragEdge.class);
    private final List<SwipeListener> listeners = new ArrayList<>();
    private ShowMode showMode = ShowMode.PullOut;
    private boolean swipeEnabled = true;
    private float downX;
    private boolean dragging;
    private boolean open;

    public SwipeLayout(Context context) {
        super(context);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
    }

    /**
     * Only the Left and Right views are ever moved or shown. A Top or Bottom view is stored and
     * hidden but never revealed, unlike the library, which also swipes vertically.
     */
    public void addDrag(DragEdge edge, View child) {
        dragViews.put(edge, child);
        child.setVisibility(INVISIBLE);
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public void removeSwipeListener(SwipeListener listener) {
        listeners.remove(listener);
    }

    public void close() {
        close(true);
    }

    /**
     * smooth is ignored: the surface jumps back at once, whereas the library slides it back when
     * smooth is true.
     */
    public void close(boolean smooth) {
        View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        moveTo(surface, 0);
        if (open) {
            open = false;
            for (SwipeListener listener : new ArrayList<>(listeners)) {
                listener.onClose(this);
            }
        }
    }

    private View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private void moveTo(View surface, int offset) {
        View left = dragViews.get(DragEdge.Left);
        View right = dragViews.get(DragEdge.Right);
        if (offset > 0 && left == null || offset < 0 && right == null) {
            offset = 0;
        }
        if (offset > 0) {
            offset = Math.min(offset, left.getWidth());
        } else if (offset < 0) {
            offset = Math.max(offset, -right.getWidth());
        }
        surface.setTranslationX(offset);
        if (left != null) {
            left.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
            left.setTranslationX(showMode == ShowMode.PullOut ? offset - left.getWidth() : 0);
        }
        if (right != null) {
            right.setVisibility(offset < 0 ? VISIBLE : INVISIBLE);
            right.setTranslationX(showMode == ShowMode.PullOut ? offset + right.getWidth() : 0);
        }
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            listener.onUpdate(this, offset, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!swipeEnabled) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(event.getX() - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View surface = getSurfaceView();
        if (!swipeEnabled || surface == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX() - surface.getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(surface, (int) (event.getX() - downX));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                float offset = surface.getTranslationX();
                View shown = offset > 0 ? dragViews.get(DragEdge.Left) : dragViews.get(DragEdge.Right);
                if (shown != null && Math.abs(offset) > shown.getWidth() / 2f) {
                    moveTo(surface, offset > 0 ? shown.getWidth() : -shown.getWidth());
                    open = true;
                    for (SwipeListener listener : new ArrayList<>(listeners)) {
                        listener.onOpen(this);
                    }
                } else {
                    open = true;
                    close();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
