// Stand-in for the easy-guide library's AbsGuideLayer (not served by any registry): a layer is
// shown over a parent view group and, when dismissed, tells the listener set with
// setOnDismissListener.
package com.github.easyguide.layer;

import android.view.View;
import android.view.ViewGroup;

import guidelayer.GuideLayerController;

public abstract class AbsGuideLayer {

    public interface OnLayerDismissListener {
        void onDismiss();
    }

    private OnLayerDismissListener dismissListener;
    private View shown;

    /** Sets the listener told when this layer is dismissed. */
    public AbsGuideLayer setOnDismissListener(OnLayerDismissListener listener) {
        dismissListener = listener;
        return this;
    }

    protected abstract View makeView(ViewGroup parent, GuideLayerController controller);

    public void show(ViewGroup parent, GuideLayerController controller) {
        dismiss();
        shown = makeView(parent, controller);
        parent.addView(shown, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void dismiss() {
        if (shown == null) {
            return;
        }
        if (shown.getParent() instanceof ViewGroup) {
            ((ViewGroup) shown.getParent()).removeView(shown);
        }
        shown = null;
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }
}
