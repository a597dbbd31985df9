package com.zentatia.docbookandroid.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zentatia.docbookandroid.NotificationHelperService;
import com.zentatia.docbookandroid.R;
import com.zentatia.docbookandroid.UserProfile;

/**
 * Base of the app's screens: its options menu shows the app info page or logs out.
 */
public abstract class DocbookActivity extends Activity {

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.info) {
			showWebPage(this, R.layout.appinfo, R.id.infoWebView, R.string.info_url);
			return true;
		} else if (item.getItemId() == R.id.logout) {
			UserProfile.logout(this);
			// The notification service stops together with the login.
			stopService(new Intent(this, NotificationHelperService.class));
			// With no stored login the splash sends the user to the login screen.
			Intent i = new Intent(this, SplashActivity.class);
			// CLEAR_TOP removes screens above an existing splash in the task, so Back does not
			// return to them.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows a web page of the server (info, forgot password) in a dialog holding the given layout.
	 */
	public static Dialog showWebPage(Activity activity, int layout, int webViewId, int urlId) {
		Dialog dialog = new Dialog(activity);
		dialog.setContentView(layout);
		WebView webView = (WebView) dialog.findViewById(webViewId);
		// Without a WebViewClient, links would open outside the dialog.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(activity.getString(urlId));
		dialog.show();
		return dialog;
	}
}
