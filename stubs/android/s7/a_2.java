// Stand-in for MPAndroidChart's chart component base (not served by any registry), under the
// renamed name s7.a_2: g sets it enabled; h, i, j set its offsets and text size.
package s7;

public class a_2 {
    private boolean enabled = true;
    private float xOffset;
    private float yOffset;
    private float textSize = 10f;

    /** Shows or hides the component. */
    public void g(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Sets the text size. */
    public void h(float size) {
        textSize = size;
    }

    /** Sets the vertical offset. */
    public void i(float offset) {
        yOffset = offset;
    }

    /** Sets the horizontal offset. */
    public void j(float offset) {
        xOffset = offset;
    }
}
