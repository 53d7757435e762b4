package guide;

import android.app.Activity;
import android.view.ViewGroup;

import com.github.easyguide.layer.AbsGuideLayer;

import java.util.ArrayList;
import java.util.List;

import guidelayer.GuideLayerController;

/**
 * A screen guide: the layers added to it are shown one at a time over the activity's content,
 * starting with the first when show is called.
 */
public class GuideOverlay implements GuideLayerController {
    private final Activity activity;
    private final List<AbsGuideLayer> layers = new ArrayList<>();
    private AbsGuideLayer current;

    public GuideOverlay(Activity activity) {
        this.activity = activity;
    }

    public void addLayer(AbsGuideLayer layer) {
        layers.add(layer);
    }

    public void show() {
        if (layers.isEmpty()) {
            return;
        }
        current = layers.get(0);
        current.show((ViewGroup) activity.findViewById(android.R.id.content), this);
    }

    /** Shows the layer after the one shown now; after the last one the guide is dismissed. */
    public void showNext() {
        int next = layers.indexOf(current) + 1;
        if (current == null || next >= layers.size()) {
            dismiss();
            return;
        }
        current.dismiss();
        current = layers.get(next);
        current.show((ViewGroup) activity.findViewById(android.R.id.content), this);
    }

    /** The layer shown now, or null before show and after dismiss. */
    public AbsGuideLayer getLayer() {
        return current;
    }

    public void dismiss() {
        AbsGuideLayer layer = current;
        current = null;
        if (layer != null) {
            layer.dismiss();
        }
    }
}
