// Stand-in for the attribution SDK's app-facing analytics (its service can't be reached here):
// events and the user id are written to the log only.
package ir.dorravo.analytics;

import android.util.Log;

public final class MetrixAnalytics {

    private MetrixAnalytics() {
    }

    public static void newEvent(String slug) {
        Log.d("MetrixAnalytics", "event " + slug);
    }

    public static final class User {
        private User() {
        }

        public static void setUserCustomId(String id) {
            Log.d("MetrixAnalytics", "user " + id);
        }
    }
}
