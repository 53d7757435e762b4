// Stand-in for the RudderStack Android SDK's RudderOption, the event options (its service can't
// be reached here): d(key, value), under the renamed name that app code uses, puts a value.
package com.rudderstack.android.sdk.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class RudderOption {
    final Map<String, Object> values = new LinkedHashMap<>();

    /** Puts a value. */
    public RudderOption d(String key, Object value) {
        values.put(key, value);
        return this;
    }
}
