/*
 * Hosts the support chat screen. On creation it resets the "chatuncount" preference, makes the
 * back button finish the screen, and passes the stored user id from TokenStore to
 * SupportChat.CrispChat.setUser. On every resume it registers itself as AppState.currentActivity,
 * hides BaseActivity's header, has AppCleanupHelper prepare the chat view, and shows the bottom
 * bar only when the user is not logged in.
 */
package com.solsanor.garvodex;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;

import com.garvodex.Garvodex.R;

import chat.SupportChat;
import core.AppState;
import util.AppCleanupHelper;
import util.TokenStore;
import app.home.BaseActivity;

public class CrispActivity extends BaseActivity {
    ImageButton backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crisp);
        AppState.currentActivity = this;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putInt("chatuncount", 0);
        editor.apply();
        backButton = findViewById(R.id.back);
        backButton.setColorFilter(Color.parseColor("#000000"));
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CrispActivity.this.finish();
            }
        });
        SupportChat.CrispChat.setUser(TokenStore.load().getUserId());
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppState.currentActivity = this;
        headerPanel.setVisibility(View.GONE);
        // Runs on every resume, while the user is set only once in onCreate.
        AppCleanupHelper.prepareCrispView(this);
        bottomNav.setVisibility(AppState.isLoggedIn ? View.GONE : View.VISIBLE);
    }
}
