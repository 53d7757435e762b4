/*
 * Reports soft-keyboard open and closed changes to a callback by watching global layout passes of
 * an activity's content view. register keeps one watcher per callback in a static map, detaching
 * and replacing any earlier one, and unregister detaches and removes it.
 */
package com.solsanor.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.HashMap;

public class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private static HashMap<OnKeyboardVisibilityListener, KeyboardVisibilityListener> listeners = new HashMap<>();

    private View contentView;
    private Boolean lastKeyboardOpen = null;
    private float density;

    private OnKeyboardVisibilityListener listener;

    /**
     * Requires the activity's content view to be set already, since the first child of
     * android.R.id.content is the view watched.
     */
    private KeyboardVisibilityListener(Activity activity, OnKeyboardVisibilityListener listener) {
        this.listener = listener;

        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        contentView = contentParent.getChildAt(0);

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        density = activity.getResources().getDisplayMetrics().density;
    }

    public static void register(Activity activity, OnKeyboardVisibilityListener listener) {
        unregister(listener);
        listeners.put(listener, new KeyboardVisibilityListener(activity, listener));
    }

    public static void unregister(OnKeyboardVisibilityListener listener) {
        if (listeners.containsKey(listener)) {
            listeners.get(listener).detach();
            listeners.remove(listener);
        }
    }

    private void detach() {
        // Clearing the listener stops reports even if a layout pass is already queued.
        listener = null;
        contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        final int thresholdDp = 200;

        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);

        View rootView = contentView.getRootView();
        // The hidden part of the root view is taken as the keyboard height. For example, root 1920
        // px minus a 1100 px visible frame gives 820 px, which at density 2.0 is 410 dp, above
        // 200, so open.
        int heightDiff = rootView.getHeight() - (r.bottom - r.top);

        boolean isKeyboardOpen = (heightDiff/density) > thresholdDp;

        // Reports on the first layout pass and afterwards only when the state flips.
        if (listener != null && (lastKeyboardOpen == null || isKeyboardOpen != lastKeyboardOpen)) {
            lastKeyboardOpen = isKeyboardOpen;
            listener.onKeyboardVisibilityChanged(isKeyboardOpen);
        }
    }

    public interface OnKeyboardVisibilityListener {
        void onKeyboardVisibilityChanged(boolean open);
    }
}
