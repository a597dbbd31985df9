package com.zentatia.docbookandroid.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zentatia.docbookandroid.R;
import com.zentatia.docbookandroid.notify.AddToInboxTask;

/**
 * Popup for a new-message alert: the subject ("priority" extra), the alert text, and a button
 * that loads the message into the inbox and opens it.
 */
public class MessagePopupActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messagepopup);

		// -1 when the extra is missing; it is passed on unchanged.
		final long messageId = getIntent().getLongExtra("message_id", -1);
		String text = getIntent().getStringExtra("text");
		// The expired flag changes only the title.
		setTitle(getIntent().getBooleanExtra("expired", false) ? "Expired message" : "New message");
		((TextView) findViewById(R.id.txtTitle)).setText(getIntent().getStringExtra("priority"));
		((TextView) findViewById(R.id.txtBody)).setText(text != null ? text : "You have a new patient related message");

		findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The message id is handed to AddToInboxTask as the long read above.
				new AddToInboxTask(true, MessagePopupActivity.this).execute(messageId);
			}
		});
	}
}
