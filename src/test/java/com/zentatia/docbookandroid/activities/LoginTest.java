/*
 * Drives the login flow through Robolectric against the test server: a plain login, failed and
 * empty attempts started from the splash screen, registration in a web view that hands its login
 * back, and the forgot-password page. Results are read through the activities' shadows. Where one
 * activity starts another for a result, the test builds the second itself and returns its result
 * with receiveResult, so the starting intent must be kept for that call.
 */
package com.zentatia.docbookandroid.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.zentatia.docbookandroid.AppTestCase;
import com.zentatia.docbookandroid.R;
import com.zentatia.docbookandroid.UserProfile;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestCase {

	private LoginActivity openLogin() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/**
	 * Fills both fields without pressing the button, so callers can retype over earlier values,
	 * including with an empty password.
	 */
	private static void type(Activity a, String email, String password) {
		((EditText) a.findViewById(R.id.emailEditView)).setText(email);
		((EditText) a.findViewById(R.id.passwordEditView)).setText(password);
	}

	@Test
	public void loginWithEmailAndPasswordReturnsOk() throws Exception {
		LoginActivity login = openLogin();
		type(login, "alice@example.org", "alice123");
		login.findViewById(R.id.btnLogin).performClick();
		// Finishing marks the end of the login, and only then are the result code and the stored
		// login checked, with physician id 1 expected for this account.
		waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(UserProfile.isLoginPossible(app));
		assertEquals(1, UserProfile.login(app).getPhysicianId());
	}

	@Test
	public void wrongPasswordOrEmptyFieldSaysSoThenRightOneOpensMain() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The splash is expected to start the login screen first; that same intent builds the
		// login activity and is later used to return its result.
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent toLogin = shadowOf(splash).getNextStartedActivity();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		type(login, "alice@example.org", "wrong");
		login.findViewById(R.id.btnLogin).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Invalid e-mail or password"));
		assertNull(UserProfile.login(app)); // the stored login is cleared

		type(login, "alice@example.org", "");
		login.findViewById(R.id.btnLogin).performClick();
		// The test waits for a second toast rather than any toast, because the failed attempt's
		// toast stays the latest until the empty-field message arrives.
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("Please enter your e-mail address and password", ShadowToast.getTextOfLatestToast());
		// A missing field is reported with a toast and no finish, so the same activity takes the
		// third attempt.
		assertFalse(login.isFinishing());

		type(login, "alice@example.org", "alice123");
		login.findViewById(R.id.btnLogin).performClick();
		waitFor(login::isFinishing);
		// Only the result code is passed back, with no data, and the splash is expected to move on
		// to the main screen.
		shadowOf(splash).receiveResult(toLogin, shadowOf(login).getResultCode(), null);
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(MainContainerActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void registrationHandsBackLoginThatLogsIn() throws Exception {
		LoginActivity login = openLogin();
		login.findViewById(R.id.btnRegister).performClick();
		// Register starts the registration screen for a result, and its request intent is kept so
		// the result can be returned under it.
		Intent started = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(RegistrationActivity.class.getName(), started.getComponent().getClassName());

		RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class, started).setup().get();
		String baseUrl = app.getString(R.string.base_url);
		WebView web = (WebView) reg.findViewById(R.id.registrationWebView);
		assertEquals(baseUrl + "registration/iphone/start", shadowOf(web).getLastLoadedUrl());
		// The cookies read back for the base URL must carry the device id from UserProfile and the
		// fixed model value ANDROID_PHONE.
		String cookies = CookieManager.getInstance().getCookie(baseUrl);
		assertTrue(cookies.contains("DeviceUDID=" + UserProfile.getDeviceId(app)));
		assertTrue(cookies.contains("deviceModel=ANDROID_PHONE"));
		// an e-mail link on the page is sent to a mail app as the bare address
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:support@example.org"));
		// The started intent wraps the mail intent under EXTRA_INTENT, and its EXTRA_EMAIL array
		// holds the one address without the mailto: scheme.
		Intent mail = shadowOf(reg).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "support@example.org" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// the web form registers dave, and its page script hands the login to "dbapp"
		HttpURLConnection post = (HttpURLConnection) new URL(baseUrl + "registration/iphone/start").openConnection();
		// setDoOutput makes this request a POST, and the reply is expected to contain the page
		// script's finishRegistration call.
		post.setDoOutput(true);
		try (OutputStream out = post.getOutputStream()) {
			out.write("email=dave%40example.org&password=dave456".getBytes());
		}
		assertTrue(new String(post.getInputStream().readAllBytes()).contains("finishRegistration"));
		Object dbapp = shadowOf(web).getJavascriptInterface("dbapp");
		// The callback is found by reflection on the object registered as "dbapp", and
		// setAccessible lets the call go through even when that object's class is not public.
		Method finish = dbapp.getClass().getMethod("finishRegistration", String.class, String.class);
		finish.setAccessible(true);
		finish.invoke(dbapp, "dave@example.org", "dave456");
		assertTrue(reg.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());

		// The registration's result intent carries the new login; the login screen is expected to
		// log in with it and finish, giving physician id 4 for the new account.
		shadowOf(login).receiveResult(started, Activity.RESULT_OK, shadowOf(reg).getResultIntent());
		waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(4, UserProfile.login(app).getPhysicianId());
	}

	@Test
	public void forgotPasswordShowsItsPage() throws Exception {
		LoginActivity login = openLogin();
		login.findViewById(R.id.btnForgotPW).performClick();
		// The latest dialog is the one the click opened, and its web view must have loaded
		// forgot_password_url.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		WebView web = (WebView) dialog.findViewById(R.id.webView);
		assertEquals(app.getString(R.string.forgot_password_url), shadowOf(web).getLastLoadedUrl());
	}
}
