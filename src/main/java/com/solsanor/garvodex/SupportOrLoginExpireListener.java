/*
 * Server-error dialog actions after a failed health check for an expired token: a() opens
 * SupportActivity, b() retries through loadExpiredApp, and c() does nothing.
 */
package com.solsanor.garvodex;

import android.content.Intent;

import com.garvodex.support.activities.SupportActivity;

import listeners.DialogCallback;

class SupportOrLoginExpireListener implements DialogCallback {
    final SplashActivity activity;

    SupportOrLoginExpireListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a() {
        activity.startActivity(new Intent(activity, SupportActivity.class));
    }

    @Override
    public void b() {
        activity.loadExpiredApp();
    }

    @Override
    public void c() {

    }

}
