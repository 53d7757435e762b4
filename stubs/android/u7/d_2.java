// Stand-in for MPAndroidChart's value formatter (not served by any registry), under the
// renamed name u7.d_2 that app code uses: d turns an axis or bar value into its label.
package u7;

public abstract class d_2 {
    public abstract String d(float value);
}
