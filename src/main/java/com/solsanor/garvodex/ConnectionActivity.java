/*
 * Shows a connection-failure screen that names the host and port held in AppState.connectionInfo.
 * Its back button only closes the screen, while its retry button restarts from SplashActivity.
 * onCreate inflates the layout and wires the views. onResume registers a back-press callback that
 * also restarts, so the system back gesture and the retry button lead to the same place.
 */
package com.solsanor.garvodex;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import app.home.BaseActivity;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import ne.AppState;

public class ConnectionActivity extends BaseActivity {
    Button retryButton;
    ImageButton backButton;
    TextView errorText;

    private void initViews() {
        // Marks this screen as the current one in the shared AppState before any view is looked
        // up.
        AppState.currentActivity = this;

        retryButton = (Button) findViewById(ViewIds.retryButton);
        backButton = (ImageButton) findViewById(ViewIds.connectionBackButton);
        errorText = (TextView) findViewById(ViewIds.connectionErrorText);

        backButton.setColorFilter(Color.parseColor("#000000"));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartApp(ConnectionActivity.this);
            }
        });

        // connectionInfo is read with no null check, so it must be set before this screen opens;
        // host h and port 8080 show as (h,8080).
        errorText.setText("We can't fetch data.check your connection and try again (" + AppState.connectionInfo.getHost() + "," + AppState.connectionInfo.getPort() + ")");
    }

    /**
     * Static, so both the retry listener and the back callback reach the private openSplash
     * through this one path.
     */
    static void restartApp(ConnectionActivity activity) {
        activity.openSplash();
    }

    private OnBackPressedCallback backCallback;

    /**
     * Back press restarts from the splash, unlike the back button, which only finishes this
     * screen. The callback is added again on every onResume, replacing the earlier one.
     */
    private void registerRetryCallback() {
        if (backCallback != null) backCallback.remove();
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                ConnectionActivity activity = ConnectionActivity.this;
                restartApp(activity);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    /**
     * CLEAR_TOP drops any activities above an existing SplashActivity in the task. finishAffinity
     * then closes this activity and those below it that share its affinity, so the restart begins
     * at the splash.
     */
    private void openSplash() {
        Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finishAffinity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityConnection);

        // Runs after setContentView, because findViewById needs the inflated layout.
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerRetryCallback();
    }
}
