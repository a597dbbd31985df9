/*
 * Runs integration tests of the background alert service. It logs in to an XMPP server, and the
 * notices it receives become notifications, popups, vibration and ringtones, and load the new
 * message into the inbox. Most tests log a user in through `AppTestCase`, start
 * `NotificationHelperService` with Robolectric, and use `waitFor` until its private `mXmppConn`,
 * read by reflection, is authenticated. A `Peer` acting as another user then sends messages over
 * REST so the server pushes notices. The shared `service` field is destroyed after each test by
 * `stopService`.
 */
package com.zentatia.docbookandroid.notify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.os.Vibrator;
import android.widget.ListView;
import android.widget.TextView;

import com.zentatia.docbookandroid.AppTestCase;
import com.zentatia.docbookandroid.Message;
import com.zentatia.docbookandroid.MessagesFascade;
import com.zentatia.docbookandroid.NotificationHelperService;
import com.zentatia.docbookandroid.R;
import com.zentatia.docbookandroid.activities.MessagePopupActivity;
import com.zentatia.docbookandroid.activities.Peer;
import com.zentatia.docbookandroid.activities.SettingsActivity;
import com.zentatia.docbookandroid.activities.ViewMessageActivity;
import com.zentatia.docbookandroid.activities.listactivities.MessagesListActivity;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * New-message alerts through the real XMPP server that stubs/xmpp/start-xmpp.sh starts.
 */
public class NotificationTest extends AppTestCase {
	private ServiceController<NotificationHelperService> service;

	@After
	public void stopService() {
		// The field is null when no service was started, or when a test destroyed it itself and
		// cleared the field.
		if (service != null) {
			service.destroy();
		}
	}

	/** Logs the user in and starts its alert service, waiting for its XMPP login. */
	private void startAlertService(String email, String password) throws Exception {
		logInAndLoad(email, password);
		service = Robolectric.buildService(NotificationHelperService.class).create();
		// `create` starts the XMPP login in the background, so the wait needs both a connection
		// object and authentication.
		waitFor(() -> connection() != null && connection().isAuthenticated());
	}

	private XMPPConnection connection() throws Exception {
		// The private field is read by reflection, so renaming it breaks these tests only at run
		// time.
		Field conn = NotificationHelperService.class.getDeclaredField("mXmppConn");
		conn.setAccessible(true);
		return (XMPPConnection) conn.get(service.get());
	}

	/** Starts alice's alert service, then has bob send her a message. */
	private int bobSendsAliceAMessage() throws Exception {
		startAlertService("alice@example.org", "alice123");
		inbox(); // the inbox is already loaded, as when the user has looked at it
		// Recipient id 1 is the account whose service was just started, so its inbox should
		// receive the message.
		return new Peer("bob@example.org", "bob123").send(1, "Lab results", "Please call", null);
	}

	private boolean inInbox(int id) {
		for (Message m : inbox()) {
			if (m.getId() == id) {
				return true;
			}
		}
		return false;
	}

	private Message[] inbox() {
		// Each call asks the facade for the current inbox array.
		return MessagesFascade.getInstance(app, app.getUserProfile()).getInbox();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private long[] vibration() {
		// `getPattern` is null when nothing vibrated, which the settings test relies on.
		return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
	}

	@Test
	public void newMessageNotifiesPopsUpVibratesAndPopupOpensIt() throws Exception {
		int id = bobSendsAliceAMessage();
		// The wait covers both the notification and the background load into the inbox, since they
		// finish at different times.
		waitFor(() -> notifications().size() == 1 && inInbox(id));
		Notification n = notifications().get(0);
		assertEquals("Patient Related Message from ZentaTia", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notification opens the message list, while the popup, started from the application
		// context, opens the single message.
		assertEquals(MessagesListActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertArrayEquals(new long[] { 0, 500, 100, 500, 200, 700 }, vibration());

		Intent popupIntent = shadowOf(app).getNextStartedActivity();
		assertEquals(MessagePopupActivity.class.getName(), popupIntent.getComponent().getClassName());
		MessagePopupActivity popup = Robolectric.buildActivity(MessagePopupActivity.class, popupIntent).setup().get();
		assertEquals("Lab results", ((TextView) popup.findViewById(R.id.txtTitle)).getText().toString());
		popup.findViewById(R.id.okButton).performClick();
		waitFor(popup::isFinishing);
		Intent view = shadowOf(popup).getNextStartedActivity();
		assertEquals(ViewMessageActivity.class.getName(), view.getComponent().getClassName());
		// The view intent carries the id as an int extra; the expired popup's intent below carries
		// it as a long.
		assertEquals(id, view.getIntExtra("message_id", 0));
	}

	@Test
	public void unreadMessageWarnsItsSenderOnceItExpires() throws Exception {
		// Restarting with a tiny expiry (0.02 minutes, about 1.2 seconds) makes the unread message
		// expire quickly. The sender's service is the one started here, so it gets the expired
		// notice.
		restartServer(serverData().put("expiredAfterMinutes", 0.02));
		startAlertService("bob@example.org", "bob123");
		int id = new Peer("bob@example.org", "bob123").send(1, "Lab results", "Please call", null);

		waitFor(() -> notifications().size() == 1 && shadowOf(app).peekNextStartedActivity() != null);
		Notification n = notifications().get(0);
		String text = "Your message to Alice M Anders, MD has NOT been viewed within 0.02 minutes";
		assertEquals("ZentaTia Expired Message", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent popupIntent = shadowOf(app).getNextStartedActivity();
		assertEquals(id, popupIntent.getLongExtra("message_id", 0));
		MessagePopupActivity popup = Robolectric.buildActivity(MessagePopupActivity.class, popupIntent).setup().get();
		assertEquals("Expired message", popup.getTitle().toString());
		assertEquals("Lab results", ((TextView) popup.findViewById(R.id.txtTitle)).getText().toString());
		assertEquals(text, ((TextView) popup.findViewById(R.id.txtBody)).getText().toString());
	}

	@Test
	public void settingsTurnOffPopupAndVibrationAndPickTheRingtone() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListView prefs = settings.getListView();
		// The preferences are clicked by position, so reordering them breaks these lines. The
		// first two clicks switch popup and vibration off, as the assertions below expect.
		prefs.performItemClick(null, 0, 0); // pop up new messages
		prefs.performItemClick(null, 1, 1); // vibrate
		prefs.performItemClick(null, 2, 2); // ringtone: opens the picker
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		// The picker's result is fed back with the chosen URI under the key `RingtoneManager`
		// uses.
		shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		// `ShadowMediaPlayer` needs media info registered for a data source or preparing fails.
		// Here that is a 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// A copy-on-write list is used because players are created on the service's threads while
		// the test thread reads the list.
		List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

		int id = bobSendsAliceAMessage();
		waitFor(() -> notifications().size() == 1 && inInbox(id));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(vibration());
		assertEquals(1, players.size());
		assertEquals(DataSource.toDataSource(app, tone), players.get(0).getDataSource());
		// A second message while the first tone plays must start a second player. The wait ends
		// only when both players reach END.
		new Peer("bob@example.org", "bob123").send(1, "More results", "Please call", null); // within the first ring
		waitFor(() -> players.size() == 2 && players.get(0).getState() == ShadowMediaPlayer.State.END
				&& players.get(1).getState() == ShadowMediaPlayer.State.END);
	}

	@Test
	public void ringtoneThatCannotBePlayedStillAddsTheMessage() throws Exception {
		// No media info is registered for this ringtone, so it cannot be played; the test passes
		// if the message still reaches the inbox.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_ringtone", "content://media/internal/audio/media/8").commit();
		int id = bobSendsAliceAMessage();
		waitFor(() -> inInbox(id));
	}

	@Test
	public void destroyedServiceStopsWatchingTheNetwork() throws Exception {
		startAlertService("alice@example.org", "alice123");
		Field f = NotificationHelperService.class.getDeclaredField("mXmppThread");
		f.setAccessible(true);
		Thread thread = (Thread) f.get(service.get());
		// The XMPP thread should end after `destroy`; `join` waits up to 10 seconds, and then no
		// connectivity receiver may remain.
		service.destroy();
		// Clearing the field keeps `stopService` from destroying the service a second time.
		service = null;
		thread.join(10000);
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
	}

	@Test
	public void failedChatLoginIsClosedSoTheServiceLogsInAgain() throws Exception {
		JSONObject data = serverData();
		data.getJSONArray("users").getJSONObject(0).put("password", "alice456"); // changed on the server only
		restartServer(data);
		logInAndLoad("alice@example.org", "alice456");
		service = Robolectric.buildService(NotificationHelperService.class).create();
		// The wait ends once the service holds a connection that is no longer connected, meaning
		// the failed chat login was closed.
		waitFor(() -> connection() != null && !connection().isConnected());
	}

	@Test
	public void failedLoadRetriesWithoutHoldingUpOtherTasks() throws Exception {
		logInAndLoad("alice@example.org", "alice123");
		inbox();
		int id = new Peer("bob@example.org", "bob123").send(1, "Lab results", "Please call", null);
		// With the minimum version raised, the first `AddToInboxTask` fails and shows a toast; the
		// second, after the version is restored, loads the message.
		server.setMinAppVersion("99"); // the server refuses the first load
		new AddToInboxTask(false, app).execute((long) id);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		server.setMinAppVersion("0");
		new AddToInboxTask(false, app).execute((long) id);
		waitFor(() -> inInbox(id));
		// Wakes the waiting retry, which finds the message loaded and stops.
		Thread retry = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> Arrays.toString(t.getStackTrace()).contains("RetryTask")).findFirst().get();
		retry.interrupt();
		waitFor(() -> !Arrays.toString(retry.getStackTrace()).contains("RetryTask"));
	}
}
