// Stand-in for the AndroidSwipeLayout library's SimpleSwipeListener (not served by any
// registry): a SwipeListener whose methods do nothing, to override only what is needed.
package com.daimajia.swipe;

public class SimpleSwipeListener implements SwipeLayout.SwipeListener {
    @Override
    public void onOpen(SwipeLayout layout) {
    }

    @Override
    public void onClose(SwipeLayout layout) {
    }

    @Override
    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
    }
}
