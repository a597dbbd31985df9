/*
 * Runs Robolectric tests of the splash screen's start-up paths against the stub server from
 * `AppTestCase`. With no stored login the user is sent to the login screen; with a stored login
 * the data downloads and the main screen opens; failures show toasts or dialogs. Each test builds
 * a `SplashActivity`, polls with `waitFor` until its background work starts an activity or shows a
 * dialog, then inspects what the shadow recorded. `startWithStoredLogin` prepares stored
 * credentials plus a key, and `latestAlert` filters out the progress dialog so only error dialogs
 * count.
 */
package com.zentatia.docbookandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.zentatia.docbookandroid.AppTestCase;
import com.zentatia.docbookandroid.UserProfile;
import com.zentatia.docbookandroid.data.PersistedDataModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class StartupTest extends AppTestCase {

	@Test
	public void startWithoutStoredLoginShowsLogin() throws Exception {
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
		SplashActivity splash = controller.get();
		// Start-up work runs off the main thread, so the test polls instead of checking right
		// after `setup`.
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		// This call removes the record it returns, and its intent is what `receiveResult` needs to
		// route the result back to the splash.
		Intent next = shadowOf(splash).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

		// backing out of the login screen ends the splash, which then shows no load failure
		shadowOf(splash).receiveResult(next, Activity.RESULT_CANCELED, null);
		assertTrue(splash.isFinishing());
		// The activity is torn down before the failure broadcast is sent, so this checks that a
		// destroyed splash no longer reacts to it. Idling the main looper delivers the broadcast.
		controller.pause().stop().destroy();
		app.sendBroadcast(new Intent("DATA_LOAD_FAILURE_INTENT"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(latestAlert(splash));
	}

	@Test
	public void loginFailingAfterLoginScreenSaysSoAndShowsItAgain() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent toLogin = shadowOf(splash).getNextStartedActivity();
		// Credentials are stored as the login screen would leave them, then every network is
		// marked unavailable. The login that follows `RESULT_OK` therefore fails without reaching
		// the server.
		UserProfile.storeCredentials(app, "alice@example.org", "alice123");
		for (NetworkInfo network : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
			shadowOf(network).setAvailableStatus(false); // the phone is offline
		}
		shadowOf(splash).receiveResult(toLogin, Activity.RESULT_OK, null);
		// After the failure the splash starts the login screen again, and the toast carries the
		// reason.
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals("Login failed: No network available", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	/** Stores a login with its OAuth key, as LoginActivity leaves it, and starts the app. */
	private SplashActivity startWithStoredLogin(String email, String password) throws Exception {
		UserProfile.storeCredentials(app, email, password);
		UserProfile.login(app).getPhysicianId(); // fetches and stores the OAuth key, as LoginActivity does
		set(UserProfile.class, "mInstance", null);
		return Robolectric.buildActivity(SplashActivity.class).setup().get();
	}

	@Test
	public void firstStartWithStoredLoginDownloadsAndOpensMain() throws Exception {
		List<Integer> progress = new ArrayList<>();
		// The receiver is registered before the splash starts so no progress broadcast is missed.
		// Percentages are kept in arrival order, with -1 when the extra is missing.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				progress.add(i.getIntExtra("ProgressPercent", -1));
			}
		}, new IntentFilter("progress_intent"));
		SplashActivity splash = startWithStoredLogin("alice@example.org", "alice123");
		assertTrue(splash.mProgressDialog.isShowing());
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(MainContainerActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(PersistedDataModel.getInstance(app).countPhysicians() > 5);
		// The exact broadcast sequence, including 75 twice; any change to the update's stages
		// changes this list.
		assertEquals(Arrays.asList(5, 75, 75, 85, 100), progress);
		assertEquals(100, splash.mProgressDialog.getProgress());
		assertFalse(splash.mProgressDialog.isShowing());
	}

	/** The latest dialog the splash showed other than its progress dialog, or null. */
	private static AlertDialog latestAlert(SplashActivity splash) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The progress dialog is an `AlertDialog` too, so when it is the latest one, the result is
		// null.
		return d == splash.mProgressDialog ? null : d;
	}

	@Test
	public void failedDownloadOffersRetryAndYesRetries() throws Exception {
		logIn("alice@example.org", "alice123");
		// Logging in first and then stopping the server makes the splash's download fail and show
		// the retry dialog.
		server.stop();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor(() -> latestAlert(splash) != null);
		// the server comes back, but without the key it handed out, so the retry fails again
		server = new StubServer(8765, new File("stubs/server-data.json"));
		server.start();
		AlertDialog retry = latestAlert(splash);
		assertEquals("There was an error loading the data, would to like to try again?", shadowOf(retry).getMessage());
		assertFalse(splash.mProgressDialog.isShowing());

		// Yes must show progress again; idling the looper runs the work the click posted.
		retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.mProgressDialog.isShowing());
		// The wait needs a dialog other than the first, so it ends only after the retry has failed
		// and shown a new one. That dialog has the same message, and no next activity was started.
		waitFor(() -> latestAlert(splash) != null && latestAlert(splash) != retry);
		assertEquals(shadowOf(retry).getMessage(), shadowOf(latestAlert(splash)).getMessage());
		assertNull(shadowOf(splash).peekNextStartedActivity());
	}

	@Test
	public void expiredAppShowsItsDialog() throws Exception {
		// Raising the server's minimum app version makes start-up stop with the update-required
		// dialog.
		server.setMinAppVersion("9.0");
		SplashActivity splash = startWithStoredLogin("alice@example.org", "alice123");
		waitFor(() -> latestAlert(splash) != null);
		assertEquals("A newer version of this application is required. Please update via the marketplace",
				shadowOf(latestAlert(splash)).getMessage());
	}

	@Test
	public void inactiveAccountShowsItsDialog() throws Exception {
		// For this stored account the splash shows the inactive-account message instead of
		// loading.
		SplashActivity splash = startWithStoredLogin("carol@example.org", "carol123");
		waitFor(() -> latestAlert(splash) != null);
		assertEquals("Account in inactive, please contact support.", shadowOf(latestAlert(splash)).getMessage());
	}
}
