/*
 * Exercises the main grid screen and what it starts: the section activities, the help and info
 * dialogs, the notification service and the hourly update alarm, the unread-message badge, and
 * logout handing over to the next user. sendMessage plants messages directly on the REST server
 * with an account's own key, and waitForBadge then reads the Messages cell until the app shows the
 * expected count.
 */
package com.zentatia.docbookandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.zentatia.docbookandroid.AppTestCase;
import com.zentatia.docbookandroid.NotificationHelperService;
import com.zentatia.docbookandroid.R;
import com.zentatia.docbookandroid.UserProfile;
import com.zentatia.docbookandroid.activities.listactivities.FavoritesListActivity;
import com.zentatia.docbookandroid.activities.listactivities.MessagesListActivity;
import com.zentatia.docbookandroid.activities.listactivities.PharmaciesListActivity;
import com.zentatia.docbookandroid.activities.listactivities.PhysiciansListActivity;
import com.zentatia.docbookandroid.activities.listactivities.SpecialtiesListActivity;
import com.zentatia.docbookandroid.data.PersistedDataModel;
import com.zentatia.docbookandroid.data.UpdateAlarmReceiver;
import com.zentatia.docbookandroid.data.UpdateManager;
import com.zentatia.docbookandroid.notify.NotificationServiceAlarmReceiver;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

public class MainScreenTest extends AppTestCase {

	private MainContainerActivity openMain() {
		return Robolectric.buildActivity(MainContainerActivity.class).setup().get();
	}

	/** Sends a message as the given user straight to the server, as another phone would. */
	private void sendMessage(String email, String password, int toPhysicianId) throws Exception {
		// Fetches the account's consumer key and secret, then signs the post with an OAuth header
		// whose signature is the secret followed by "&", the plaintext form with an empty token
		// secret. The body names only the recipient's physician id, a subject and a body, and the
		// server must answer 202.
		String rest = app.getString(R.string.base_rest_url);
		HttpURLConnection key = (HttpURLConnection) new URL(rest + "/secure/key?username=" + email).openConnection();
		key.setRequestMethod("POST");
		key.setRequestProperty("password", password);
		JSONObject k = new JSONObject(new String(key.getInputStream().readAllBytes()));
		HttpURLConnection post = (HttpURLConnection) new URL(rest + "/messages/sent/0").openConnection();
		post.setRequestProperty("Authorization", "OAuth oauth_consumer_key=\"" + k.getString("consumerKey")
				+ "\",oauth_signature=\"" + k.getString("consumerSecret") + "&\"");
		post.setDoOutput(true);
		try (OutputStream out = post.getOutputStream()) {
			out.write(("{\"to\":{\"physicianId\":" + toPhysicianId + "},\"subject\":\"Consult\",\"body\":\"Call me.\"}").getBytes());
		}
		assertEquals(202, post.getResponseCode());
	}

	/** The Messages cell's badge, once it shows the given text. */
	private static void waitForBadge(MainContainerActivity main, String text) throws Exception {
		// Each check asks the adapter for cell 0 with no view to reuse, so it gets a freshly bound
		// view with the current count rather than one laid out earlier; the badge must be visible
		// and show exactly the given text, such as "1" after one message.
		GridView grid = (GridView) main.findViewById(R.id.mainGridView);
		waitFor(() -> {
			TextView badge = (TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.badge);
			return badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals(text);
		});
	}

	@Test
	public void gridOpensTheSectionsAndBadgeShowsUnreadCount() throws Exception {
		// The message is sent before logging in, so it is already on the server for physician 1
		// when the app loads.
		sendMessage("bob@example.org", "bob123", 1);
		logInAndLoad("alice@example.org", "alice123");

		MainContainerActivity main = openMain();
		GridView grid = (GridView) main.findViewById(R.id.mainGridView);
		assertEquals(7, grid.getAdapter().getCount());
		waitForBadge(main, "1");
		// Cell 1 is checked to show no badge, so only the Messages cell carries a count.
		assertEquals(View.GONE, grid.getAdapter().getView(1, null, grid).findViewById(R.id.badge).getVisibility());

		Class<?>[] sections = { MessagesListActivity.class, PhysiciansListActivity.class, SpecialtiesListActivity.class,
				PharmaciesListActivity.class, FavoritesListActivity.class, SettingsActivity.class };
		// Cells 0 to 5 map in order to the six classes above, and getNextStartedActivity removes
		// each intent, so each pass sees the one its own click started.
		for (int i = 0; i < sections.length; i++) {
			grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
			assertEquals(sections[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		// The seventh cell opens a dialog rather than an activity, so its page is read from the
		// latest dialog's web view.
		grid.performItemClick(grid.getAdapter().getView(6, null, grid), 6, 6); // Help
		WebView help = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.infoWebView);
		assertEquals(app.getString(R.string.info_url), shadowOf(help).getLastLoadedUrl());
	}

	@Test
	public void mainStartsServiceAndUpdateAlarmWhichRunTheirJobs() throws Exception {
		logIn("alice@example.org", "alice123");
		openMain();
		// Opening the main screen is expected to start NotificationHelperService and to schedule a
		// repeating alarm of one hour whose pending intent targets UpdateAlarmReceiver.
		assertEquals(NotificationHelperService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
		Intent update = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(UpdateAlarmReceiver.class.getName(), update.getComponent().getClassName());

		// the update runs off the main thread, so its progress is sent from another thread
		List<String> sent = new CopyOnWriteArrayList<>();
		set(UpdateManager.class, "instance", null);
		// The wrapper context records each progress broadcast as its ProgressPercent, or -1 when
		// there is none, with "main " in front when it is sent on the main looper. Waiting for the
		// bare "100" therefore needs the final broadcast to come from another thread, since "main
		// 100" would not match. A CopyOnWriteArrayList is used because that thread writes the list
		// while the test thread reads it.
		new UpdateAlarmReceiver().onReceive(new ContextWrapper(app) {
			@Override
			public void sendBroadcast(Intent i) {
				sent.add((Looper.myLooper() == Looper.getMainLooper() ? "main " : "") + i.getIntExtra("ProgressPercent", -1));
				super.sendBroadcast(i);
			}
		}, update);
		waitFor(() -> sent.contains("100"));
		// More than five physicians in the local model shows the update stored the downloaded
		// directory.
		assertTrue(PersistedDataModel.getInstance(app).countPhysicians() > 5);

		// The notification alarm receiver is expected to start the service again, seen as the next
		// started service after the one from opening the main screen.
		new NotificationServiceAlarmReceiver().onReceive(app, new Intent());
		assertEquals(NotificationHelperService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void menuShowsInfoPage() throws Exception {
		logIn("alice@example.org", "alice123");
		MainContainerActivity main = openMain();
		// RoboMenu lets onCreateOptionsMenu fill a menu that can be checked for both items before
		// clickMenuItem picks one.
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.info));
		assertNotNull(menu.findItem(R.id.logout));
		assertTrue(shadowOf(main).clickMenuItem(R.id.info));
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		WebView web = (WebView) info.findViewById(R.id.infoWebView);
		assertEquals(app.getString(R.string.info_url), shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void logoutClearsLoginAndNextUserGetsOwnDirectoryAndMessages() throws Exception {
		// Physician 1 gets one message and physician 2 gets two, so the badge shows whose messages
		// are loaded: "1" before logout and "2" after the next login.
		sendMessage("bob@example.org", "bob123", 1);
		sendMessage("alice@example.org", "alice123", 2);
		sendMessage("alice@example.org", "alice123", 2);
		logInAndLoad("alice@example.org", "alice123");
		MainContainerActivity main = openMain();
		waitForBadge(main, "1");

		// Logout is expected to clear the stored login so a new one is needed, stop
		// NotificationHelperService, finish the main screen and start the splash.
		assertTrue(shadowOf(main).clickMenuItem(R.id.logout));
		assertNull(UserProfile.login(app));
		assertFalse(UserProfile.isLoginPossible(app));
		assertEquals(NotificationHelperService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(main.isFinishing());
		Intent splashIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), splashIntent.getComponent().getClassName());

		// the splash asks for a login; bob logs in, which downloads the directory anew
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
		// As in the login flow, the splash starts the login screen first, and its intent is kept
		// so RESULT_OK can be returned under it.
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent loginIntent = shadowOf(splash).getNextStartedActivity();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
		((EditText) login.findViewById(R.id.emailEditView)).setText("bob@example.org");
		((EditText) login.findViewById(R.id.passwordEditView)).setText("bob123");
		login.findViewById(R.id.btnLogin).performClick();
		waitFor(login::isFinishing);
		shadowOf(splash).receiveResult(loginIntent, Activity.RESULT_OK, null);
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent mainIntent = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainContainerActivity.class.getName(), mainIntent.getComponent().getClassName());
		assertTrue(PersistedDataModel.getInstance(app).countPhysicians() > 5);
		// A new main screen is built from the intent the splash started, and its badge must reach
		// "2", the other account's unread count.
		waitForBadge(Robolectric.buildActivity(MainContainerActivity.class, mainIntent).setup().get(), "2");
	}
}
