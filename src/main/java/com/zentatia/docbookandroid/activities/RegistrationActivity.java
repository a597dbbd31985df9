/*
 * Runs the registration flow as a web page inside a WebView. A progress dialog stays up until
 * loading completes or fails. Links are routed by scheme: pages on the base URL's host stay in the
 * WebView, other web links open externally, and tel: and mailto: go to the dialer and email apps.
 * Page scripts reach the app through the "dbapp" JavaScript bridge, either to cancel back to login
 * or to return the new username and password as the activity result. Device cookies are set before
 * the first page load, and the back key is routed to the page's own navigation while the WebView
 * has history.
 */
package com.zentatia.docbookandroid.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zentatia.docbookandroid.R;
import com.zentatia.docbookandroid.UserProfile;
import com.zentatia.docbookandroid.utility.L;
import com.flurry.android.FlurryAgent;

public class RegistrationActivity extends Activity {
	private WebView mWebView;
	private Handler mHandler = new Handler();
	ProgressDialog mDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Non-cancelable, so it stays until progress reaches 100 or a load error dismisses it.
		final ProgressDialog mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setTitle("Loading...");
		mProgressDialog.show();
		// Created before any CookieManager use below.
		CookieSyncManager.createInstance(this);

		setContentView(R.layout.registration);
		mWebView = (WebView) findViewById(R.id.registrationWebView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setAppCacheEnabled(false);
		// Page scripts call the methods of RegistrationJavaScriptInterface through the global name
		// "dbapp".
		mWebView.addJavascriptInterface(new RegistrationJavaScriptInterface(),
				"dbapp");

		final Resources res = getApplicationContext().getResources();
		final String baseUrl = res.getString(R.string.base_url);

		mWebView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// Values below 100 move the bar; 100 dismisses the dialog and reveals the WebView.
				if (progress < 100) {
					mProgressDialog.setProgress(progress);
				} else {
					mProgressDialog.dismiss();
					mWebView.setVisibility(View.VISIBLE);
				}
			}
		});
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Any load error ends the whole activity after a toast, with no retry.
				Toast.makeText(RegistrationActivity.this,
						res.getString(R.string.registration_network_error),
						Toast.LENGTH_LONG).show();
				mProgressDialog.dismiss();
				finish();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true means the app handled the URL; false lets the WebView load it
				// itself.
				boolean wasHandled = true;

				if (url.startsWith("http:") || url.startsWith("https:")) {
					if (isRegistrationHost(url, baseUrl)) {
						wasHandled = false;
					} else {
						L.d("Opening external link " + url);
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						} catch (ActivityNotFoundException e) {
							L.d("No application to open " + url);
						}
					}
				} else if (url.startsWith("tel:")) {
					L.d("Overriding Telephone " + url);
					// Encoded spaces are removed, so "tel:555%20123" dials "555123"; ACTION_DIAL
					// only opens the dialer.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri
							.parse(url.replace("%20", "")));
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// substring(4) drops the "tel:" prefix, and substring(7) below drops
						// "mailto:".
						Toast
								.makeText(
										RegistrationActivity.this,
										"Unable to Open Dialer, Please Email, or \n Manually Dial "
												+ url.substring(4),
										Toast.LENGTH_LONG).show();
					}
				} else if (url.startsWith("mailto:")) {
					L.d("Overriding Email " + url);
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("message/rfc822");
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] { MailTo
							.parse(url).getTo() });
					try {
						startActivity(Intent.createChooser(intent,
								"Send mail..."));
					} catch (ActivityNotFoundException e) {
						Toast.makeText(
								RegistrationActivity.this,
								"No Email Client Defined, Please Call or \n Email "
										+ url.substring(7), Toast.LENGTH_LONG)
								.show();
					}
				} else {
					// Any other scheme is left for the WebView to handle.
					wasHandled = false;
				}
				return wasHandled;
			}
		});

		// Plain concatenation, so base_url must end with "/" to give a proper path.
		String url = baseUrl + "registration/iphone/start";

		CookieManager cookies = CookieManager.getInstance();
		// Set on the base URL before loadUrl so the first request already carries the device id
		// and model.
		cookies.setCookie(baseUrl, "DeviceUDID="
				+ UserProfile.getDeviceId(getApplicationContext()));
		cookies.setCookie(baseUrl, "deviceModel=ANDROID_PHONE");

		L.d("Loading registration page " + url);
		mWebView.loadUrl(url);
	}

	private static boolean isRegistrationHost(String url, String baseUrl) {
		String host = Uri.parse(url).getHost();
		// A URL with no parsable host is treated as external.
		return host != null && host.equalsIgnoreCase(Uri.parse(baseUrl).getHost());
	}

	final class RegistrationJavaScriptInterface {
		public void returnLogin() {
			L.d("RegistrationJavaScriptInterface returnLogin");
			// Closes without setting a result.
			finish();
		}

		public void finishRegistration(String username, String password) {
			L.d("*** finishRegistration ");
			// Page scripts call in on a bridge thread, so the view and toast go to the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					mWebView.setVisibility(View.VISIBLE);
					Toast.makeText(RegistrationActivity.this, "Completing Registration",
							Toast.LENGTH_SHORT).show();
				}
			});
			L.d("Destroyed mWebView");

			// The credentials go back to the caller as extras with RESULT_OK; the LoginActivity
			// class only fills in the intent's component.
			Intent i = new Intent(RegistrationActivity.this, LoginActivity.class);
			i.putExtra("username", username);
			i.putExtra("password", password);
			setResult(RESULT_OK, i);
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, this.getString(R.string.flurri_api_key));
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean wasHandled;
		// While the WebView has history, back runs the page's own navigation function through a
		// javascript: URL posted on the handler. Otherwise the default behaviour applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					L.d("Overwriting Back, Calling db.pagesManager.goBackIfNavigable");
					mWebView.loadUrl("javascript:db.pagesManager.goBackIfNavigable()");
				}
			});
			wasHandled = true;
		} else {
			wasHandled = super.onKeyDown(keyCode, event);
		}
		return wasHandled;
	}
}
