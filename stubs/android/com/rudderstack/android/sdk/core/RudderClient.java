// Stand-in for the RudderStack Android SDK's RudderClient (its service can't be reached here):
// c(), j(userId) and m(event, properties, options) are the renamed getInstance, identify and
// track; the user is kept and events are written to the log only.
package com.rudderstack.android.sdk.core;

import android.util.Log;

public final class RudderClient {

    private static final RudderClient INSTANCE = new RudderClient();

    private String userId;

    private RudderClient() {
    }

    /** The shared client. */
    public static RudderClient c() {
        return INSTANCE;
    }

    /** Identifies the user. */
    public void j(String userId) {
        this.userId = userId;
    }

    /** Tracks an event. */
    public void m(String event, O_2 properties, M_2 options) {
        Log.d("RudderClient", event + " user=" + userId + " " + properties.values + " " + options.values);
    }
}
