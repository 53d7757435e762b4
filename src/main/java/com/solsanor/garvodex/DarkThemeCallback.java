/*
 * When the user confirms, this saves Dark as the app theme, records that dark mode is accepted and
 * switches AppCompat to night mode. Cancelling changes nothing.
 */
package com.solsanor.garvodex;

import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;

import com.garvodex.base.utils.AppPreferences;
import com.garvodex.base.utils.AppTheme;

import callbacks.ConfirmCallback;

class DarkThemeCallback implements ConfirmCallback {
    final SettingActivity activity;
    final View view;

    DarkThemeCallback(SettingActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onConfirm() {
        new AppPreferences(view.getContext()).setAppTheme(AppTheme.Dark);
        // With this flag set, later dark selections in the settings screen skip the confirmation
        // dialog.
        new AppPreferences(view.getContext()).setUseDarkMode(true);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
    }
}
