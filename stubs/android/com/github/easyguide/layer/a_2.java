// Stand-in for the easy-guide library's base guide layer (not served by any registry), under
// the renamed name a_2 that app code uses: a layer is shown over a parent view group and,
// when dismissed, tells the listener set with m (the renamed setOnDismissListener), whose
// listener type is a_2.a_3.
package com.github.easyguide.layer;

import android.view.View;
import android.view.ViewGroup;

import guidelayer.GuideLayerController;

public abstract class a_2 {

    public interface a_3 {
        void onDismiss();
    }

    private a_3 dismissListener;
    private View shown;

    /** Sets the listener told when this layer is dismissed. */
    public a_2 m(a_3 listener) {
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
