/*
 * Server-error dialog actions after a failed device-token update: a() opens SupportActivity, b()
 * resends through updateUserInfo with the push token kept at construction, and c() does nothing.
 */
package com.solsanor.garvodex;

import android.content.Intent;

import com.garvodex.support.activities.SupportActivity;

import listeners.DialogCallback;

class SupportOrUserInfoListener implements DialogCallback {
    final SplashActivity activity;
    /**
     * The push token from the failed attempt, which may be empty after a token error; the retry
     * reuses it as it is.
     */
    final String token;

    SupportOrUserInfoListener(SplashActivity activity, String token) {
        this.activity = activity;
        this.token = token;
    }

    @Override
    public void a() {
        activity.startActivity(new Intent(activity, SupportActivity.class));
    }

    @Override
    public void b() {
        activity.updateUserInfo(token);
    }

    @Override
    public void c() {

    }

}
