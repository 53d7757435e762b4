/*
 * Server-error dialog actions after a failed API health check: a() opens SupportActivity, b()
 * retries through loadDemoApp, and c() does nothing.
 */
package com.solsanor.garvodex;

import android.content.Intent;

import com.garvodex.support.activities.SupportActivity;

import listeners.DialogCallback;

class SupportOrApiRetryListener implements DialogCallback {
    final SplashActivity activity;

    SupportOrApiRetryListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a() {
        activity.startActivity(new Intent(activity, SupportActivity.class));
    }

    @Override
    public void b() {
        activity.loadDemoApp();
    }

    @Override
    public void c() {

    }

}
