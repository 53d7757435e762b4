// Stand-in for the Play Install Referrer library's connection listener (the Play Store can't
// be reached here).
package com.android.installreferrer.api;

public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
