/*
 * Builds and sends a message from the compose screen. onCreate fills the recipient from the intent
 * extras and sets up the priority spinner; for a reply it also prefills the patient from the
 * original message. Each of the three image buttons starts a picker whose request code is its slot
 * index, and onActivityResult stores a resized copy in that slot. SendTask builds the Message off
 * the UI thread from the current field values and hands it to MessagesFascade. It closes the
 * screen on success and keeps it open otherwise.
 */
package com.zentatia.docbookandroid.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatia.docbookandroid.DocbookApplication;
import com.zentatia.docbookandroid.Message;
import com.zentatia.docbookandroid.MessagesFascade;
import com.zentatia.docbookandroid.Patient;
import com.zentatia.docbookandroid.Physician;
import com.zentatia.docbookandroid.R;
import com.zentatia.docbookandroid.UserProfile;
import com.zentatia.docbookandroid.rest.RestException;
import com.zentatia.docbookandroid.utility.ImageHelper;
import com.zentatia.docbookandroid.utility.ImageHelperException;
import com.zentatia.docbookandroid.utility.L;
import com.zentatia.docbookandroid.utility.StaticURLFetcher;
import com.flurry.android.FlurryAgent;

import java.io.FileNotFoundException;

/**
 * Writes a message to the physician in the extras (a reply when the extras also hold the message
 * replied to): priority, patient, body and up to three photos, sent from the menu.
 */
public class ComposeMessageActivity extends DocbookActivity {

	/**
	 * The index of each button id is also the photo picker's request code and the index into
	 * mPhotos.
	 */
	private static final int[] IMAGE_BUTTONS = { R.id.btnImage1, R.id.btnImage2, R.id.btnImage3 };

	private Physician mRecipient;
	/**
	 * Id of the message replied to, or 0 for a new message; Message leaves a zero reply id out of
	 * its bundle and JSON.
	 */
	private int mReplyId;
	/**
	 * One slot per image button; null slots are not attached.
	 */
	private final Uri[] mPhotos = new Uri[IMAGE_BUTTONS.length];
	private Spinner mPriority;
	private EditText mPatientName;
	private EditText mPatientDOB;
	private EditText mBody;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.composemessage);

		Bundle extras = getIntent().getExtras();
		mRecipient = new Physician();
		// The extras describe the recipient physician; for a reply they also hold the original
		// message.
		mRecipient.fillFromBundle(this, extras);

		((TextView) findViewById(R.id.txtDrName)).setText("To: " + mRecipient.getFormattedFullName());
		final ImageView drPic = (ImageView) findViewById(R.id.ivDrPic);
		// The picture loads asynchronously, and the callback posts the bitmap through
		// runOnUiThread so the view is only touched on the UI thread.
		StaticURLFetcher.getInstance(this).request(mRecipient.getImageUrl(), new StaticURLFetcher.OnFileReadyListener() {
			public void onFileReady(Bitmap b, String urlStr, Object passthrough) {
				runOnUiThread(new UpdateImageRunnable(drPic, b));
			}
		}, null);

		mPriority = (Spinner) findViewById(R.id.spinnerPriority);
		// The three labels line up with the first three Priority constants, because SendTask maps
		// the selected position through Priority.values(); the constant other is never offered.
		ArrayAdapter<String> priorities = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				new String[] { "Normal", "Urgent", "Emergent" });
		priorities.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mPriority.setAdapter(priorities);
		mPatientName = (EditText) findViewById(R.id.editPatientName);
		mPatientDOB = (EditText) findViewById(R.id.editPatientDOB);
		mBody = (EditText) findViewById(R.id.txtBody);

		if (Message.isReply(extras)) {
			// The original is rebuilt from the same extras, which reloads both physicians from the
			// database.
			Message original = new Message(this, extras);
			mReplyId = original.getId();
			Patient patient = original.getPatient();
			if (patient != null) {
				mPatientName.setText(patient.getName());
				mPatientDOB.setText(patient.getBirthday());
			}
		}

		for (int i = 0; i < IMAGE_BUTTONS.length; i++) {
			final int index = i;
			findViewById(IMAGE_BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
					pick.setType("image/*");
					// The slot index is the request code, so the picked photo comes back to the
					// same slot.
					startActivityForResult(Intent.createChooser(pick, "Attach photo"), index);
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or empty pick leaves the slot unchanged.
		if (resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		try {
			// The photo is sent as a resized copy in the temp folder.
			mPhotos[requestCode] = ImageHelper.resizeImageOnDisk(this, data.getData(), true);
			((ImageButton) findViewById(IMAGE_BUTTONS[requestCode])).setImageBitmap(
					ImageHelper.decodeUri(this, mPhotos[requestCode], 64));
		} catch (ImageHelperException e) {
			// Either failure only shows a toast, and the screen stays open.
			Toast.makeText(this, "Could not attach the photo", Toast.LENGTH_LONG).show();
		} catch (FileNotFoundException e) {
			Toast.makeText(this, "Could not attach the photo", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.compose_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.menu_send_message) {
			return super.onOptionsItemSelected(item);
		}
		// A body of only whitespace counts as empty, and nothing is sent.
		if (mBody.getText().toString().trim().length() == 0) {
			Toast.makeText(this, "Please write a message", Toast.LENGTH_LONG).show();
			return true;
		}
		new SendTask().execute();
		return true;
	}

	private class SendTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog mDialog;

		@Override
		protected void onPreExecute() {
			mDialog = ProgressDialog.show(ComposeMessageActivity.this, "Please wait", "Sending message", true);
		}

		@Override
		protected Boolean doInBackground(Void... nothing) {
			// The sender is loaded from the database by the profile's physician id.
			DocbookApplication app = (DocbookApplication) getApplication();
			UserProfile profile = app.getUserProfile();
			Physician me = new Physician();
			me.fillFromDb(ComposeMessageActivity.this, profile.getPhysicianId());
			Message msg = new Message(me);
			msg.setTo(mRecipient);
			// Spinner positions 0, 1 and 2 map to normal, urgent and emergent.
			msg.setPriority(Message.Priority.values()[mPriority.getSelectedItemPosition()]);
			// The subject is derived: position 1 gives "Urgent message from " followed by the
			// sender's formatted full name.
			msg.setSubject(msg.getPriorityName() + " message from " + me.getFormattedFullName());
			msg.setBody(mBody.getText().toString());
			// A patient is always attached, even when the name and birthday fields are empty.
			msg.setPatient(new Patient(mPatientName.getText().toString(), mPatientDOB.getText().toString(), ""));
			msg.setReplyId(mReplyId);
			msg.setRead(true);
			for (Uri photo : mPhotos) {
				if (photo != null) {
					// Every attached photo is labelled image/jpeg.
					msg.addAttachment(photo, "image/jpeg");
				}
			}
			try {
				MessagesFascade.getInstance(app, profile).send(msg);
				return true;
			} catch (RestException e) {
				L.e("Sending message failed: " + e.getMessage());
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean sent) {
			mDialog.dismiss();
			if (sent) {
				Toast.makeText(ComposeMessageActivity.this, "Message sent", Toast.LENGTH_SHORT).show();
				// Only a successful send closes the screen; on failure the fields stay filled for
				// another try.
				finish();
			} else {
				Toast.makeText(ComposeMessageActivity.this, "The message could not be sent, please try again", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurri_api_key));
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
