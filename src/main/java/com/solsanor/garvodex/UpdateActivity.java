/*
 * Shows an update prompt. The update button opens storeUrl with an ACTION_VIEW intent, and both
 * the on-screen back button and system back call navigateNext. navigateNext starts the intro, home
 * or login screen depending on the stored welcome preference and whether a user exists. It never
 * finishes this activity, so the activity stays on the back stack.
 */
package com.solsanor.garvodex;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.activity.OnBackPressedCallback;

import app.database.DatabaseHelper;
import app.home.BaseActivity;
import app.resources.LayoutIds;
import app.resources2.ResourceIds;

import com.solsanor.classes.Classes;

public class UpdateActivity extends BaseActivity {
    /**
     * This class never assigns it. The click handler reads it at the moment of each click, so the
     * latest value is used.
     */
    public static String storeUrl = "";
    ImageButton backButton;
    Button updateButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.updateLayout);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Classes.appContext = this;
        // Back goes to navigateNext instead of finishing. Each resume replaces the earlier callback.
        registerBackHandler();
    }

    private OnBackPressedCallback backCallback;

    private void registerBackHandler() {
        if (backCallback != null) backCallback.remove();
        // Passing true enables the callback at once, so system back is intercepted instead of
        // finishing the activity.
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                navigateNext();
            }
        };
        // Tied to this activity's lifecycle, the dispatcher only invokes the callback while the
        // activity is at least started, and it drops the callback on destroy.
        getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    private void initViews() {
        Classes.appContext = this;
        updateButton = findViewById(ResourceIds.updateButton);
        backButton = findViewById(ResourceIds.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateNext();
            }
        });
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
                startActivity(browserIntent);
            }
        });
    }

    private void navigateNext() {
        // A null or "0" welcome value goes to the intro screen. The return stops the user check
        // from also starting home or login.
        if (Classes.preferences.getAppWelcome() == null || Classes.preferences.getAppWelcome().contentEquals("0")) {
            startActivity(new Intent(this, IntroActivity.class));
            return;
        }
        boolean hasUser = new DatabaseHelper().hasUser(this);
        if (hasUser) {
            startActivity(new Intent(this, HomeActivity.class));
        } else {
            // The flag is set before the LoginActivity intent is started.
            LoginActivity.isNavigating = true;
            startActivity(new Intent(this, LoginActivity.class));
        }
    }
}
