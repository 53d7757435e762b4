/*
 * Receives a deep link, passes its query string to AppUtils.parseDeepLinkQuery and then restarts
 * the app at SplashActivity. onCreate sets the shared context and preferences and applies their
 * defaults before showing the version text and handling the link. Both success and failure end in
 * openSplash.
 */
package com.solsanor.garvodex;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import app.home.BaseActivity;
import app.resources.LayoutIds;
import app.resources2.ResourceIds;

import com.garvodex.base.utils.AppPreferences;
import com.garvodex.base.utils.FileLogger;
import com.garvodex.base.utils.AppConfig;
import com.solsanor.classes.Classes;
import com.solsanor.utils.AppUtils;

public class DeeplinkActivity extends BaseActivity
{
	TextView versionView;
	TextView footerView;

	static void goToSplash(DeeplinkActivity activity)
	{
		activity.openSplash();
	}

	private void openSplash()
	{
		Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
		// CLEAR_TOP together with finishAffinity closes this activity and the others in its
		// affinity, so back does not return to this screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finishAffinity();
	}

	private OnBackPressedCallback backCallback;

	/**
	 * Removing the earlier callback before adding a new one keeps repeated onResume calls from
	 * stacking handlers. Back opens the splash instead of closing the activity.
	 */
	private void registerBackHandler()
	{
		if (backCallback != null) backCallback.remove();
		backCallback = new OnBackPressedCallback(true)
		{
			@Override
			public void handleOnBackPressed()
			{ goToSplash(DeeplinkActivity.this); }
		};
		getOnBackPressedDispatcher().addCallback(this, backCallback);
	}

	private void handleDeeplink()
	{
		try
		{
			// A launch with no data makes getData() return null. The resulting exception is logged
			// and the splash still opens.
			String deeplink = getIntent().getData().getQuery();
			AppUtils.parseDeepLinkQuery(deeplink);
			openSplash();
		}
		catch (Exception ex)
		{
			new FileLogger().logError(ex.getMessage(), "DeeplinkActivity1", ex);
			openSplash();
		}
	}

	private void initViews()
	{
		versionView = (TextView) findViewById(ResourceIds.versionTextView);
		footerView = (TextView) findViewById(ResourceIds.splashFooterTextView);

		// Stays empty if the package lookup fails, so the version view then shows nothing.
		String version = "";
		try
		{
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		}
		catch (Exception ex)
		{
			new FileLogger().logError(ex.getMessage(), "DeeplinkActivity2", ex);
		}

		versionView.setText(version);
		footerView.setText(AppConfig.accessor.getVersionInfo());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.deeplink_activity);
		Classes.appContext = this;
		Classes.preferences = new AppPreferences(this);
		Classes.preferences.initDefaults();

		initViews();
		handleDeeplink();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Classes.appContext = this;
		registerBackHandler();
	}
}
