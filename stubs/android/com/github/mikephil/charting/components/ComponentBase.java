// Stand-in for MPAndroidChart's ComponentBase (not served by any registry), the base of its
// legend and axes: it is enabled or not, and has offsets and a text size.
package com.github.mikephil.charting.components;

public class ComponentBase {
    private boolean enabled = true;
    private float xOffset;
    private float yOffset;
    private float textSize = 10f;

    /** Shows or hides the component. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Sets the text size. */
    public void setTextSize(float size) {
        textSize = size;
    }

    /** Sets the horizontal offset. */
    public void setXOffset(float offset) {
        xOffset = offset;
    }

    /** Sets the vertical offset. */
    public void setYOffset(float offset) {
        yOffset = offset;
    }
}
