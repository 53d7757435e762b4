// Stand-in for the RudderStack Android SDK's RudderClient (its service can't be reached here):
// the user is kept and events are written to the log only.
package com.rudderstack.android.sdk.core;

import android.util.Log;

public final class RudderClient {

    private static final RudderClient INSTANCE = new RudderClient();

    private String userId;

    private RudderClient() {
    }

    /** The shared client. */
    public static RudderClient getInstance() {
        return INSTANCE;
    }

    /** Identifies the user. */
    public void identify(String userId) {
        this.userId = userId;
    }

    /** Tracks an event. */
    public void track(String event, RudderProperty properties, RudderOption options) {
        Log.d("RudderClient", event + " user=" + userId + " " + properties.values + " " + options.values);
    }
}
