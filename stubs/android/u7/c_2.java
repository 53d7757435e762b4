// Stand-in for MPAndroidChart's default value formatter (not served by any registry), under
// the renamed name u7.c_2 that app code uses: the value with one decimal.
package u7;

import java.util.Locale;

public class c_2 extends d_2 {
    @Override
    public String d(float value) {
        return String.format(Locale.ENGLISH, "%.1f", value);
    }
}
