// Stand-in for the Play Install Referrer library's client (the Play Store can't be reached
// here): connecting always ends with the answer that the feature is not supported here.
package com.android.installreferrer.api;

import android.content.Context;

public class InstallReferrerClient {

    /** The setup answer when there is no store to ask. */
    public static final int FEATURE_NOT_SUPPORTED = 2;

    InstallReferrerClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(InstallReferrerStateListener listener) {
        listener.onInstallReferrerSetupFinished(FEATURE_NOT_SUPPORTED);
    }

    public static class Builder {
        Builder() {
        }

        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }
}
