// Stand-in for MPAndroidChart's data set base (not served by any registry), under the renamed
// name t7.i_2 that app code uses: a list of bar entries; X replaces them.
package t7;

import java.util.ArrayList;
import java.util.List;

public class i_2 {
    protected final List<c_2> entries = new ArrayList<>();

    public i_2(List entries) {
        X(entries);
    }

    /** Replaces the entries. */
    public void X(List entries) {
        this.entries.clear();
        for (Object entry : entries) {
            this.entries.add((c_2) entry);
        }
    }

    public List<c_2> getEntries() {
        return entries;
    }
}
