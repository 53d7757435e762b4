// Stand-in for the RudderStack Android SDK's RudderProperty, the event properties (its service
// can't be reached here): b(key, value), under the renamed name that app code uses, puts a value.
package com.rudderstack.android.sdk.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class RudderProperty {
    final Map<String, Object> values = new LinkedHashMap<>();

    /** Puts a value. */
    public RudderProperty b(String key, Object value) {
        values.put(key, value);
        return this;
    }
}
