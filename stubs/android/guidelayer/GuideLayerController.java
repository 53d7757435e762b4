// Stand-in for the easy-guide library's layer controller (not served by any registry), under
// the renamed name that app code uses: what a guide layer's click listener gets to move the
// guide on. The app's listeners only receive it.
package guidelayer;

public interface GuideLayerController {
}
