/*
 * Dialog callback for the low-speed warning that SplashActivity shows after the CDN step. Only b()
 * continues startup, through goNextPage, while a() and c() do nothing.
 */
package com.solsanor.garvodex;

import listeners.DialogCallback;

class SpeedWarningListener implements DialogCallback {
    /**
     * Held so that b() can reach the package-private goNextPage of the activity that showed the
     * dialog.
     */
    final SplashActivity activity;

    SpeedWarningListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a() {

    }

    @Override
    public void b() {
        activity.goNextPage();
    }

    @Override
    public void c() {

    }

}
