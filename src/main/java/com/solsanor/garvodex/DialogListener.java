/*
 * Relays the three actions of the connection prompt that applyLessonsData shows in HomeActivity.
 * Retry goes through HomeActivity.retryConnect, which re-runs loadUserData; Wi-Fi opens the system
 * Wi-Fi settings screen; support opens SupportTicketActivity.
 */
package com.solsanor.garvodex;

import android.content.Intent;

import com.garvodex.support.activities.SupportTicketActivity;

import listeners.DialogCallback;

class DialogListener implements DialogCallback {

    final com.solsanor.garvodex.HomeActivity homeActivity;

    DialogListener(com.solsanor.garvodex.HomeActivity activity) {
        homeActivity = activity;
    }

    @Override
    public void onRetry() {
        com.solsanor.garvodex.HomeActivity.retryConnect(homeActivity);
    }

    @Override
    public void onWifiSettings() {
        homeActivity.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
    }

    @Override
    public void onSupport() {
        Intent intent = new Intent(homeActivity, SupportTicketActivity.class);
        homeActivity.startActivity(intent);
    }
}
