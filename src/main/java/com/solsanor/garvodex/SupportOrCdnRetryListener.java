/*
 * Server-error dialog actions after a failed CDN configuration request: a() opens SupportActivity,
 * b() retries through loadCdnDemo, and c() does nothing.
 */
package com.solsanor.garvodex;

import android.content.Intent;

import com.garvodex.support.activities.SupportActivity;

import listeners.DialogCallback;

class SupportOrCdnRetryListener implements DialogCallback {
    final SplashActivity activity;

    SupportOrCdnRetryListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a() {
        activity.startActivity(new Intent(activity, SupportActivity.class));
    }

    @Override
    public void b() {
        activity.loadCdnDemo();
    }

    @Override
    public void c() {

    }

}
