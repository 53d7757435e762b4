// Stand-in for MPAndroidChart's BarDataSet (not served by any registry), under the renamed
// name t7.b_2 that app code uses: entries with a label and a bar color (S sets it).
package t7;

import android.graphics.Color;

import java.util.List;

public class b_2 extends i_2 {
    private final String label;
    private int color = Color.GRAY;

    public b_2(List entries, String label) {
        super(entries);
        this.label = label;
    }

    /** Sets the bar color. */
    public void S(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public String getLabel() {
        return label;
    }
}
