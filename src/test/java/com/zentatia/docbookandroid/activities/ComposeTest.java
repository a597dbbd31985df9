/*
 * Tests the compose screen end to end against the stub server. composeTo opens it the way the
 * physician detail screen's button does. Helpers type into fields and feed photo files back
 * through the chooser result, and a second logged-in Peer reads what arrived. One test checks that
 * priority, patient details, body, sender and two photos reach the recipient's inbox with the
 * photos' widths unchanged. The other checks the toasts, and that the screen stays open both for
 * an empty body and for a send the server refuses.
 */
package com.zentatia.docbookandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Spinner;
import android.widget.TextView;

import com.zentatia.docbookandroid.AppTestCase;
import com.zentatia.docbookandroid.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ComposeTest extends AppTestCase {

	/** Opens the compose screen as the physician detail screen's "send message" button does. */
	private ComposeMessageActivity composeTo(int physicianId) {
		Intent detail = new Intent(app, PhysicianDetailActivity.class).putExtra("dbid", physicianId);
		PhysicianDetailActivity activity = Robolectric.buildActivity(PhysicianDetailActivity.class, detail).setup().get();
		activity.findViewById(R.id.btnSendMessage).performClick();
		// The compose screen is built from the intent the detail screen really started, so it gets
		// the same extras the button passes.
		return Robolectric.buildActivity(ComposeMessageActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Clicks a photo button and picks the photo file in the chooser it opens. */
	private static void pickPhoto(ComposeMessageActivity compose, int button, int width, int height) throws Exception {
		File photo = File.createTempFile("photo", ".jpg");
		photo.deleteOnExit();
		// The bytes from Peer.jpeg are written to a temporary .jpg file of the requested size. The
		// width is later used to tell the photos apart.
		Files.write(photo.toPath(), Peer.jpeg(width, height));
		compose.findViewById(button).performClick();
		Intent chooser = shadowOf(compose).getNextStartedActivityForResult().intent;
		// The chooser is answered with RESULT_OK and the photo file's Uri, the way a gallery pick
		// returns.
		shadowOf(compose).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
	}

	private static int width(Peer peer, JSONArray attachments, int n) throws Exception {
		// Downloads an attachment through the peer by its attachmentUrl and decodes it with
		// ImageIO; only the width is compared.
		return ImageIO.read(new ByteArrayInputStream(peer.get(attachments.getJSONObject(n).getString("attachmentUrl")))).getWidth();
	}

	@Test
	public void messageWithPatientPriorityAndPhotosReachesRecipient() throws Exception {
		logInAndLoad("alice@example.org", "alice123");
		// External storage is reported as mounted for this test only.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ComposeMessageActivity compose = composeTo(2);
		assertEquals("To: Robert  Brooks", ((TextView) compose.findViewById(R.id.txtDrName)).getText().toString());
		((Spinner) compose.findViewById(R.id.spinnerPriority)).setSelection(2);
		type(compose, R.id.editPatientName, "Ann \u0141ee");
		type(compose, R.id.editPatientDOB, "1/2/80");
		type(compose, R.id.txtBody, "Please see her today");
		// Photos go on the first and third buttons; the recipient sees them as attachments 0 and
		// 1, widths 300 and 120.
		pickPhoto(compose, R.id.btnImage1, 300, 200);
		pickPhoto(compose, R.id.btnImage3, 120, 90);
		shadowOf(compose).clickMenuItem(R.id.menu_send_message);
		// waitFor keeps running the main looper until the screen finishes after the send.
		waitFor(compose::isFinishing);
		assertEquals("Message sent", ShadowToast.getTextOfLatestToast());

		Peer bob = new Peer("bob@example.org", "bob123");
		// The test relies on the new message coming first in Bob's inbox.
		JSONObject m = bob.folder("inbox").getJSONObject(0);
		assertEquals("emergent", m.getString("priority"));
		assertEquals("Emergent message from Alice M Anders", m.getString("subject"));
		assertEquals("Please see her today", m.getString("body"));
		assertEquals("Ann \u0141ee", m.getJSONObject("patientInfo").getString("name"));
		assertEquals("1/2/80", m.getJSONObject("patientInfo").getString("birthday"));
		assertEquals(1, m.getJSONObject("from").getInt("physicianId"));
		JSONArray photos = m.getJSONArray("attachments");
		assertEquals(2, photos.length());
		assertEquals(300, width(bob, photos, 0));
		assertEquals(120, width(bob, photos, 1));
	}

	@Test
	public void emptyBodyOrRefusedSendKeepsScreenAndSaysSo() throws Exception {
		logInAndLoad("alice@example.org", "alice123");
		ComposeMessageActivity compose = composeTo(2);
		shadowOf(compose).clickMenuItem(R.id.menu_send_message);
		// The empty-body toast is read without waiting, because the check happens within the menu
		// click.
		assertEquals("Please write a message", ShadowToast.getTextOfLatestToast());

		// With a minimum app version of 99 the server refuses the send. The failure toast appears
		// and the screen stays open with its typed text.
		server.setMinAppVersion("99");
		type(compose, R.id.txtBody, "Please see her today");
		shadowOf(compose).clickMenuItem(R.id.menu_send_message);
		waitFor(() -> "The message could not be sent, please try again".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(compose.isFinishing());
	}
}
