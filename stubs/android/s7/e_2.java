// Stand-in for MPAndroidChart's Legend (not served by any registry), under the renamed name
// s7.e_2 that app code uses, with its alignment and orientation enums f_2, d_2 and e_3. The
// plain chart stand-in draws no legend; the settings are only kept.
package s7;

import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

public class e_2 extends a_2 {

    /** Vertical alignment. */
    public enum f_2 { TOP, CENTER, BOTTOM }

    /** Horizontal alignment. */
    public enum d_2 { LEFT, CENTER, RIGHT }

    /** Orientation. */
    public enum e_3 { HORIZONTAL, VERTICAL }

    private List entries = new ArrayList();
    private f_2 verticalAlignment = f_2.BOTTOM;
    private d_2 horizontalAlignment = d_2.LEFT;
    private e_3 orientation = e_3.HORIZONTAL;
    private boolean drawInside;
    private Typeface typeface;
    private float entrySpace;

    /** Sets the legend entries. */
    public void H(List entries) {
        this.entries = entries;
    }

    public void N(f_2 alignment) {
        verticalAlignment = alignment;
    }

    public void L(d_2 alignment) {
        horizontalAlignment = alignment;
    }

    public void M(e_3 orientation) {
        this.orientation = orientation;
    }

    /** Draws the legend inside the chart. */
    public void J(boolean inside) {
        drawInside = inside;
    }

    public void I(Typeface typeface) {
        this.typeface = typeface;
    }

    /** Sets the space between entries. */
    public void O(float space) {
        entrySpace = space;
    }
}
