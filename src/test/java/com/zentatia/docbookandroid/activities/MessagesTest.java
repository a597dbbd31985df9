/*
 * Checks the messages screens against the test server: folder lists with unread and replied marks,
 * the message view with photos, delete, save, reply and compose, and the reading of an inbox reply
 * served by a canned local server. Peer arranges and inspects the server-side state, acting as
 * each account. openFirst and confirm drive the list, the view and the confirm dialog as a user
 * would. openFirst stores the list activity and the view's request intent in fields, so confirm
 * and rows must follow an openFirst call in the same test.
 */
package com.zentatia.docbookandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zentatia.docbookandroid.AppTestCase;
import com.zentatia.docbookandroid.Message;
import com.zentatia.docbookandroid.Patient;
import com.zentatia.docbookandroid.Physician;
import com.zentatia.docbookandroid.UserProfile;
import com.zentatia.docbookandroid.R;
import com.zentatia.docbookandroid.activities.listactivities.MessagesListActivity;
import com.zentatia.docbookandroid.listadapters.MessageListAdapter;
import com.zentatia.docbookandroid.rest.MessageRestClient;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

public class MessagesTest extends AppTestCase {
	/**
	 * Set by openFirst; confirm returns results to it and rows counts its adapter, so a later
	 * openFirst replaces it.
	 */
	private MessagesListActivity list;
	/**
	 * Kept so confirm can pass the view's result back under the same request intent the list used
	 * to start it.
	 */
	private Intent viewIntent;

	/**
	 * Asks the adapter for a new view with nothing to reuse, so a row can be read even before the
	 * ListView lays it out.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * Overload for whole screens rather than list cells.
	 */
	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Opens the messages screen on a folder and the message in its first row, as a user does. */
	private ViewMessageActivity openFirst(int folder, int expectedRows) throws Exception {
		list = Robolectric.buildActivity(MessagesListActivity.class).setup().get();
		// Clicking a folder button loads that folder, and expectedRows keeps the test from
		// clicking while the previous folder's rows are still shown.
		list.findViewById(folder).performClick();
		ListView rows = list.findViewById(R.id.lvProvider);
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == expectedRows);
		// Row 0 is clicked with a null view, and the list is expected to start ViewMessageActivity
		// for a result; that request intent is kept for confirm.
		rows.performItemClick(null, 0, 0);
		viewIntent = shadowOf(list).getNextStartedActivityForResult().intent;
		ViewMessageActivity view = Robolectric.buildActivity(ViewMessageActivity.class, viewIntent).setup().get();
		// A non-empty subject is taken as the sign that the message has loaded into the view.
		waitFor(() -> text(view, R.id.txtSubject).length() > 0);
		return view;
	}

	/** Confirms the dialog of a view button and hands the result back to the list. */
	private void confirm(ViewMessageActivity view, int button) throws Exception {
		view.findViewById(button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(view::isFinishing);
		// Both confirmed actions are expected to end the view with RESULT_REFRESH_LIST, and the
		// list reloads once it receives that result.
		assertEquals(ViewMessageActivity.RESULT_REFRESH_LIST, shadowOf(view).getResultCode());
		shadowOf(list).receiveResult(viewIntent, shadowOf(view).getResultCode(), null);
	}

	private int rows() {
		return ((ListView) list.findViewById(R.id.lvProvider)).getAdapter().getCount();
	}

	@Test
	public void listShowsInboxSentAndSavedWithUnreadAndRepliedMarks() throws Exception {
		logInAndLoad("alice@example.org", "alice123");
		Peer bob = new Peer("bob@example.org", "bob123"), alice = new Peer("alice@example.org", "alice123");
		// The first message's id is kept so the reply and the read mark can refer to it, and
		// saving the later message leaves the inbox with two rows.
		int old = bob.send(1, "Old", "first", null);
		bob.send(1, "New", "second", null);
		alice.send(2, "Re: Old", "answer", old);
		alice.update(old, "unread", false);
		alice.update(bob.send(1, "Kept", "third", null), "saved", true);

		MessagesListActivity activity = Robolectric.buildActivity(MessagesListActivity.class).setup().get();
		ListView lv = activity.findViewById(R.id.lvProvider);
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
		// Rows come newest first: the newer message is unread and unanswered, the older one read
		// and replied to.
		View newest = row(lv, 0), older = row(lv, 1);
		assertEquals("Robert  Brooks", text(newest, R.id.txtPhysicianName));
		assertEquals("New", text(newest, R.id.txtMessageSummary));
		// A recent message shows a time such as 9:05 rather than a date.
		assertTrue(text(newest, R.id.txtSentTime).matches("\\d{1,2}:\\d{2}"));
		assertEquals(View.VISIBLE, newest.findViewById(R.id.layoutUnread).getVisibility());
		assertEquals(View.GONE, newest.findViewById(R.id.layoutDidReply).getVisibility());
		assertEquals("Old", text(older, R.id.txtMessageSummary));
		assertEquals(View.GONE, older.findViewById(R.id.layoutUnread).getVisibility());
		assertEquals(View.VISIBLE, older.findViewById(R.id.layoutDidReply).getVisibility());

		activity.findViewById(R.id.radioSent).performClick();
		waitFor(() -> lv.getAdapter().getCount() == 1 && text(row(lv, 0), R.id.txtMessageSummary).equals("Re: Old"));
		// In the sent folder the other party is shown with a "To: " prefix, while in saved the
		// sender is shown plainly.
		assertEquals("To: Robert  Brooks", text(row(lv, 0), R.id.txtPhysicianName));

		activity.findViewById(R.id.radioSaved).performClick();
		waitFor(() -> lv.getAdapter().getCount() == 1 && text(row(lv, 0), R.id.txtMessageSummary).equals("Kept"));
		assertEquals("Robert  Brooks", text(row(lv, 0), R.id.txtPhysicianName));
	}

	@Test
	public void messageShowsMarksReadAndItsPhotoOpensFullSize() throws Exception {
		logInAndLoad("alice@example.org", "alice123");
		Peer alice = new Peer("alice@example.org", "alice123");
		int id = new Peer("bob@example.org", "bob123").send(1, "Lab results", "Please call", null, Peer.jpeg(320, 240));
		ViewMessageActivity view = openFirst(R.id.radioInbox, 1);
		assertEquals("Robert  Brooks", text(view, R.id.txtDrName));
		assertEquals("Lab results", text(view, R.id.txtSubject));
		assertEquals("Please call", text(view, R.id.txtBody));
		assertEquals("Urgent", text(view, R.id.txtPriority));
		assertEquals("Ann Lee DOB: 1/2/80", text(view, R.id.txtPatientInfo));
		// Viewing the message is expected to clear its unread flag on the server, read back as the
		// recipient.
		waitFor(() -> !alice.message(id).getBoolean("unread"));

		ViewGroup images = view.findViewById(R.id.layoutImages);
		waitFor(() -> images.getChildCount() == 1);
		images.getChildAt(0).performClick();
		// Clicking the thumbnail starts PhotoViewActivity, and the full image must keep the sent
		// width of 320.
		PhotoViewActivity photo = Robolectric.buildActivity(PhotoViewActivity.class, shadowOf(view).getNextStartedActivity()).setup().get();
		ImageView full = photo.findViewById(R.id.webImage);
		assertEquals(320, ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void photoThatCannotBeDecodedEndsTheLoading() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no bitmap from such data
		logInAndLoad("alice@example.org", "alice123");
		new Peer("bob@example.org", "bob123").send(1, "Lab results", "Please call", null, "not a photo".getBytes());
		ViewMessageActivity view = openFirst(R.id.radioInbox, 1);
		// With no bitmap decoded, the photos area is expected to be hidden rather than left
		// loading.
		waitFor(() -> view.findViewById(R.id.layoutPhotos).getVisibility() == View.GONE);
	}

	@Test
	public void sentMessageShowsItsRecipient() throws Exception {
		logInAndLoad("alice@example.org", "alice123");
		new Peer("alice@example.org", "alice123").send(2, "Referral", "See you", null);
		ViewMessageActivity view = openFirst(R.id.radioSent, 1);
		assertEquals("To: Robert  Brooks", text(view, R.id.txtDrName));
	}

	@Test
	public void deleteAfterConfirmRemovesMessageAndRefreshesList() throws Exception {
		logInAndLoad("alice@example.org", "alice123");
		Peer alice = new Peer("alice@example.org", "alice123");
		new Peer("bob@example.org", "bob123").send(1, "Lab results", "Please call", null);
		confirm(openFirst(R.id.radioInbox, 1), R.id.btnDelete);
		// Deleting must empty both the list and the server's inbox, and the saved folder stays
		// empty, so a delete is not a save.
		waitFor(() -> rows() == 0 && alice.folder("inbox").length() == 0);
		list.findViewById(R.id.radioSaved).performClick();
		waitFor(() -> rows() == 0);
	}

	@Test
	public void saveAfterConfirmMovesMessageToSaved() throws Exception {
		logInAndLoad("alice@example.org", "alice123");
		Peer alice = new Peer("alice@example.org", "alice123");
		new Peer("bob@example.org", "bob123").send(1, "Lab results", "Please call", null);
		confirm(openFirst(R.id.radioInbox, 1), R.id.btnSave);
		// Saving leaves the inbox list empty and moves the single message into the server's saved
		// folder.
		waitFor(() -> rows() == 0 && alice.folder("saved").length() == 1 && alice.folder("inbox").length() == 0);
		list.findViewById(R.id.radioSaved).performClick();
		waitFor(() -> rows() == 1);
	}

	@Test
	public void deleteFromSavedAndSentReachesTheServer() throws Exception {
		logInAndLoad("alice@example.org", "alice123");
		Peer alice = new Peer("alice@example.org", "alice123");
		alice.update(new Peer("bob@example.org", "bob123").send(1, "Kept", "third", null), "saved", true);
		alice.send(2, "Referral", "See you", null);
		// Each openFirst builds a new list and replaces the fields, so the second confirm works on
		// the sent folder's list.
		confirm(openFirst(R.id.radioSaved, 1), R.id.btnDelete);
		confirm(openFirst(R.id.radioSent, 1), R.id.btnDelete);
		waitFor(() -> alice.folder("saved").length() == 0 && alice.folder("sent").length() == 0);
	}

	@Test
	public void replyGoesToSenderWithPatientMarksOriginalRepliedAndIsSentOnce() throws Exception {
		logInAndLoad("alice@example.org", "alice123");
		Peer alice = new Peer("alice@example.org", "alice123"), bob = new Peer("bob@example.org", "bob123");
		int id = bob.send(1, "Lab results", "Please call", null);
		ViewMessageActivity view = openFirst(R.id.radioInbox, 1);
		view.findViewById(R.id.btnReply).performClick();
		// Reply starts ComposeMessageActivity with the original sender as recipient and the
		// original's patient name and birth date filled in.
		ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class, shadowOf(view).getNextStartedActivity()).setup().get();
		assertEquals("To: Robert  Brooks", text(compose, R.id.txtDrName));
		assertEquals("Ann Lee", text(compose, R.id.editPatientName));
		assertEquals("1/2/80", text(compose, R.id.editPatientDOB));
		((TextView) compose.findViewById(R.id.txtBody)).setText("Called him");
		shadowOf(compose).clickMenuItem(R.id.menu_send_message);
		waitFor(compose::isFinishing);
		assertEquals("Called him", bob.folder("inbox").getJSONObject(0).getString("body"));
		// The reply is expected in the sender's inbox with replyingToId set to the original
		// message, which then carries hasReply.
		assertEquals(id, bob.folder("inbox").getJSONObject(0).getInt("replyingToId"));
		assertTrue(alice.message(id).getBoolean("hasReply"));
		list.findViewById(R.id.radioSent).performClick();
		ListView rows = list.findViewById(R.id.lvProvider);
		// The sent row's summary is built from the priority and the sender's name instead of the
		// subject, and a single row shows the menu click sent the reply once.
		waitFor(() -> text(row(rows, 0), R.id.txtMessageSummary).equals("Normal message from Alice M Anders"));
		assertEquals(1, rows());
	}

	@Test
	public void folderSkipsUnknownSendersKeepsOddPrioritiesAndReadsBackTheTimeItWrites() throws Exception {
		UserProfile profile = logInAndLoad("alice@example.org", "alice123");
		Physician bob = new Physician(), alice = new Physician();
		bob.fillFromDb(app, 2);
		alice.fillFromDb(app, 1);
		Message written = new Message(bob);
		written.setTo(alice);
		written.setId(3);
		written.setSubject("Lab results");
		written.setBody("Please call");
		written.setPriority(Message.Priority.emergent);
		written.setPatient(new Patient("Ann Lee", "1/2/80", "12"));
		// The pattern has no milliseconds, so the parsed instant can be compared exactly with the
		// one the reader rebuilds from the JSON.
		Date sent = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss Z").parse("2020.01.15 12:05:09 +0000");
		written.setTimeSent(sent);
		// Three variants of one message are served: as written with id 3, with id 2 plus an
		// unknown priority and no patient, and with id 1 from a physician id absent from the
		// database.
		JSONObject odd = written.toJson().put("messageId", 2).put("priority", "stat");
		odd.remove("patientInfo");
		JSONObject stranger = written.toJson().put("messageId", 1);
		stranger.getJSONObject("from").put("physicianId", 999);
		String inbox = new JSONArray().put(written.toJson()).put(odd).put(stranger).toString();

		// A separate server on a port other than the 8765 used elsewhere returns the array as
		// JSON, and stopping it in finally frees the port even if reading fails.
		HttpServer canned = HttpServer.create(new InetSocketAddress("127.0.0.1", 8766), 0);
		canned.createContext("/rest/messages/inbox", ex -> {
			byte[] b = inbox.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		canned.start();
		Message[] read;
		try {
			read = new MessageRestClient(app, "http://localhost:8766/rest", profile, false).getInbox();
		} finally {
			canned.stop(0);
		}
		// The unknown sender is skipped and the order kept: read[0] is the written message, and
		// read[1] is id 2, whose unknown priority becomes "Other" and whose missing patient
		// becomes null.
		assertEquals(2, read.length);
		assertEquals(sent, read[0].getTimeSent());
		assertEquals("Emergent", read[0].getPriorityName());
		assertEquals("Ann Lee DOB: 1/2/80", read[0].getPatient().toString());
		assertEquals(2, read[0].getFromPhysician().getDbId());
		assertEquals("Other", read[1].getPriorityName());
		assertNull(read[1].getPatient());
		// A cell is first built for another activity, so the last assertion shows that the later
		// cell takes the context of the activity it was built for.
		MessagesListActivity first = Robolectric.buildActivity(MessagesListActivity.class).setup().get();
		new MessageListAdapter(first).getListViewCell(first, read[0], null);
		MessagesListActivity activity = Robolectric.buildActivity(MessagesListActivity.class).setup().get();
		View cell = new MessageListAdapter(activity).getListViewCell(activity, read[0], null);
		assertEquals("1/15/20", text(cell, R.id.txtSentTime)); // older than a day: the date, not the time
		assertSame(activity, cell.getContext());
	}
}
