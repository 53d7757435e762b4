/*
 * Hosts an in-app WebView for the URL passed in the "url" intent extra, with close, reload, share,
 * back and forward buttons. onCreate runs initViews to bind the views and read the URL, then
 * setupWebView, which sets up the WebView, attaches a progress handler and a navigation handler,
 * loads the page and wires the buttons. The navigation handler keeps most links inside this
 * WebView. tel, sms and mailto links go to other apps, and a fixed set of social network prefixes
 * is dropped. The back and forward buttons stay greyed and disabled until the page history allows
 * them.
 */
package com.solsanor.garvodex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.home.BaseActivity;
import app.resources.LayoutIds;
import app.resources2.ResourceIds;

import com.garvodex.base.utils.UiUtils;
import com.solsanor.classes.Classes;
import com.solsanor.utils.AppUtils;

public class BrowserActivity extends BaseActivity
{
	ImageButton closeButton;
	ImageButton reloadButton;
    ImageButton shareButton;
	ImageButton forwardButton;
	ImageButton goBackButton;

	ProgressBar progressBar;
	WebView webView;

	private String pageUrl;
	private String currentUrl;

	private void setupWebView()
	{
		Classes.appContext = this;

		// Uses the JVM's http.agent system property as the WebView's user agent string.
		String userAgent = System.getProperty("http.agent");
		webView.getSettings().setUserAgentString(userAgent);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.setScrollbarFadingEnabled(false);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		// File access is allowed, but pages loaded from file URLs may not read other files or
		// other origins.
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setAllowFileAccessFromFileURLs(false);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

		getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();

		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		webView.setWebChromeClient(new WebChromeClient()
		{
			// Shows the bar again when a load restarts and hides it once the load ends. For
			// example, progress 40 makes a hidden bar visible at 40, while 100 fills the bar and
			// then hides it.
			public void onProgressChanged(WebView view, int progress)
			{
				if (progress < 100 && progressBar.getVisibility() == ProgressBar.GONE)
				{
					progressBar.setVisibility(ProgressBar.VISIBLE);

				}

				progressBar.setProgress(progress);

				if (progress == 100)
				{
					progressBar.setVisibility(ProgressBar.GONE);
				}
			}
		});

		webView.setWebViewClient(new WebViewClient()
		{
			// History is checked as each page starts loading, so the buttons follow every
			// navigation. A disabled button is drawn at half opacity.
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				super.onPageStarted(view, url, favicon);

				if (view.canGoBack())
				{
					goBackButton.setAlpha(1);
					goBackButton.setEnabled(true);
				}
				else
				{
					goBackButton.setAlpha(0.5f);
					goBackButton.setEnabled(false);
				}

				if (view.canGoForward())
				{
					forwardButton.setAlpha(1);
					forwardButton.setEnabled(true);
				}
				else
				{
					forwardButton.setAlpha(0.5f);
					forwardButton.setEnabled(false);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// An exception from startActivity or loadUrl is caught with no action, and the
				// link still counts as handled because the method returns true.
				try
				{
					// Dial, SMS and mail links are handed to other apps through intents and are
					// never loaded here. Mail goes through a chooser with the given title.
					if (url.startsWith("tel:")) //TEL
					{
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
						startActivity(intent);
						return true;
					}
					else if (url.startsWith("sms:")) //SMS
					{
						Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
						startActivity(intent);
						return true;
					}
					else if (url.startsWith("mailto:")) //EMAIL
					{
						Intent intent = new Intent(Intent.ACTION_SENDTO);
						intent.setData(Uri.parse(url));
						Intent chooser = Intent.createChooser(intent, "انتخاب نرم افزار");
						startActivity(chooser);

						return true;
					}
					// social network links are not opened inside the browser
					else if (
							url.startsWith("https://www.facebook.com") ||
									url.startsWith("https://twitter.com") ||
									url.startsWith("https://plus.google.com") ||
									url.startsWith("https://www.linkedin.com") ||
									url.startsWith("https://t.me") ||
									url.startsWith("https://telegram.org/") ||
									url.startsWith("https://telegram.me/")
					)
					{
						// Returning true without loading means a tap on one of these links does
						// nothing.
						return true;
					}
					// Any other URL loads in this same WebView, and the method then reports it as
					// handled.
					webView.loadUrl(url);
				}
				catch (Exception e)
				{
				}
				return true;
			}
		});

		// The buttons start disabled because a fresh WebView has no history. onPageStarted updates
		// them from then on.
		webView.loadUrl(pageUrl);
		goBackButton.setAlpha(0.5f);
		goBackButton.setEnabled(false);
		forwardButton.setAlpha(0.5f);
		forwardButton.setEnabled(false);

		shareButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Passes the URL currently shown, not the starting URL, to AppUtils.openUrl.
				AppUtils.openUrl(v.getContext(), webView.getUrl());
			}
		});

		reloadButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				webView.reload();
			}
		});

		goBackButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				webView.goBack();
			}
		});

		forwardButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				webView.goForward();
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	private void initViews()
	{
		Classes.appContext = this;
		closeButton = (ImageButton) findViewById(ResourceIds.buttonClose);
		reloadButton = (ImageButton) findViewById(ResourceIds.buttonReload);
		shareButton = (ImageButton) findViewById(ResourceIds.buttonShare);
		forwardButton = (ImageButton) findViewById(ResourceIds.buttonForward);
		goBackButton = (ImageButton) findViewById(ResourceIds.buttonBack);
		progressBar = (ProgressBar) findViewById(ResourceIds.progressBar);
		webView = (WebView) findViewById(ResourceIds.webView);

		Bundle bundle = getIntent().getExtras();
		// Only a non-null "url" extra sets pageUrl and currentUrl.
		if (bundle != null && bundle.getString("url") != null)
		{
			pageUrl = bundle.getString("url");
			currentUrl = pageUrl;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.browser_activity);
		initViews();
		setupWebView();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		Classes.appContext = this;
		setupServerStatusView(this, (ImageView) findViewById(ResourceIds.logoImageView));
		// The navigation bar is hidden again on every resume.
		hideNavBar();

		final View bottomBar = findViewById(ResourceIds.serverStatusRoot);
		new UiUtils().applyBottomBarInsets(this, bottomBar, getLlContainer(), getBottomNavHolder());
	}
}
