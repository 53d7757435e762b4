/*
 * Server-error dialog actions after a failed upgrade health check: a() opens SupportActivity, b()
 * retries through loadUpgradeApp, and c() does nothing.
 */
package com.solsanor.garvodex;

import android.content.Intent;

import com.garvodex.support.activities.SupportActivity;

import listeners.DialogCallback;

class SupportOrUpgradeRetryListener implements DialogCallback {
    final SplashActivity activity;

    SupportOrUpgradeRetryListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a() {
        activity.startActivity(new Intent(activity, SupportActivity.class));
    }

    @Override
    public void b() {
        activity.loadUpgradeApp();
    }

    @Override
    public void c() {

    }

}
