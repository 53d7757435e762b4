// Stand-in for the RudderStack Android SDK's event options map (its service can't be reached
// here), under the renamed name M_2 that app code uses: d(key, value) puts a value.
package com.rudderstack.android.sdk.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class M_2 {
    final Map<String, Object> values = new LinkedHashMap<>();

    /** Puts a value. */
    public M_2 d(String key, Object value) {
        values.put(key, value);
        return this;
    }
}
