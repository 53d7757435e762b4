/*
 * Handles the buttons of the login-success dialog. Confirming opens the splash screen through
 * ActivityNavigator using the held activity, and cancelling does nothing.
 */
package com.solsanor.garvodex;

import com.garvodex.base.utils.ActivityNavigator;

import callbacks.ConfirmCallback;

class AccountListener implements ConfirmCallback {

    final ProfileMainActivity activity;

    AccountListener(ProfileMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm() {
        new ActivityNavigator().openSplash(activity);
    }

    @Override
    public void onCancel() {
        // do nothing.
    }

}
