// Stand-in for the RudderStack Android SDK's event property map (its service can't be reached
// here), under the renamed name O_2 that app code uses: b(key, value) puts a value.
package com.rudderstack.android.sdk.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class O_2 {
    final Map<String, Object> values = new LinkedHashMap<>();

    /** Puts a value. */
    public O_2 b(String key, Object value) {
        values.put(key, value);
        return this;
    }
}
