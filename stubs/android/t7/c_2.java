// Stand-in for MPAndroidChart's BarEntry (not served by any registry), under the renamed name
// t7.c_2 that app code uses: one bar's x position and height.
package t7;

public class c_2 {
    public float x;
    public final float y;

    public c_2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
