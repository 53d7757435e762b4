/*
 * Server-error dialog actions after a failed or incomplete XML download: a() opens
 * SupportActivity, b() repeats the four downloads through loadXmlFiles, and c() does nothing.
 */
package com.solsanor.garvodex;

import android.content.Intent;

import com.garvodex.support.activities.SupportActivity;

import listeners.DialogCallback;

class SupportOrCdnFailListener implements DialogCallback {
    final SplashActivity activity;

    SupportOrCdnFailListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a() {
        activity.startActivity(new Intent(activity, SupportActivity.class));
    }

    @Override
    public void b() {
        activity.loadXmlFiles();
    }

    @Override
    public void c() {

    }

}
