package com.solsanor.utils;

import android.content.Context;

import app.esl.ApiClient;

/**
 * Connection checks for the screens, on the context it is made with. The check itself is
 * ApiClient.isNetworkAvailable: a Wi-Fi or cellular network is active.
 */
public class NetworkChecker {

    private final Context context;

    public NetworkChecker(Context context) {
        this.context = context;
    }

    public boolean isConnected() {
        return new ApiClient().isNetworkAvailable(context);
    }

    public boolean isOnline() {
        return isConnected();
    }
}
