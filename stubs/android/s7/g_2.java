// Stand-in for MPAndroidChart's XAxis (not served by any registry), under the renamed name
// s7.g_2 that app code uses, with its position enum a_2: label position (S), granularity (L),
// label formatter (O), minimum (G) and maximum (F) and four drawing switches (H, I, J, K).
package s7;

public class g_2 extends a_2 {

    /** Where the labels go. */
    public enum a_2 { TOP, BOTTOM }

    private a_2 position = a_2.TOP;
    private float granularity = 1f;
    private u7.d_2 formatter = new u7.c_2();
    private float minimum = Float.NaN;
    private float maximum = Float.NaN;
    private boolean centerLabels;
    private boolean gridLines = true;
    private boolean axisLine = true;
    private boolean labels = true;

    public void S(a_2 position) {
        this.position = position;
    }

    public a_2 getPosition() {
        return position;
    }

    public void L(float granularity) {
        this.granularity = granularity;
    }

    /** Centers labels under bar groups. */
    public void H(boolean center) {
        centerLabels = center;
    }

    public void I(boolean draw) {
        gridLines = draw;
    }

    public void J(boolean draw) {
        axisLine = draw;
    }

    public void K(boolean draw) {
        labels = draw;
    }

    public boolean drawsLabels() {
        return labels;
    }

    public void O(u7.d_2 formatter) {
        this.formatter = formatter;
    }

    public u7.d_2 getFormatter() {
        return formatter;
    }

    /** Sets the maximum. */
    public void F(float max) {
        maximum = max;
    }

    /** Sets the minimum. */
    public void G(float min) {
        minimum = min;
    }

    public float getMinimum() {
        return minimum;
    }

    public float getMaximum() {
        return maximum;
    }
}
