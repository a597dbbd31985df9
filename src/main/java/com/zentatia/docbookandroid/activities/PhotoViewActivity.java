/*
 * Shows one stored message attachment as a full-size image. onCreate reads the message id from the
 * launching intent, loads the attachment bytes through PersistedDataModel and decodes them into a
 * bitmap for the image view. The OK button closes the screen.
 */
package com.zentatia.docbookandroid.activities;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.zentatia.docbookandroid.R;
import com.zentatia.docbookandroid.data.PersistedDataModel;

/**
 * Shows a message attachment full size from the local store, by the id in PHOTO_MESSAGE_ID.
 */
public class PhotoViewActivity extends DocbookActivity {

	public static final String PHOTO_MESSAGE_ID = "photo_message_id";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photoview);

		// If the intent carries no id, -1 is the fallback, and it is passed to
		// getMessageAttachment unchanged.
		long id = getIntent().getLongExtra(PHOTO_MESSAGE_ID, -1);
		byte[] data = PersistedDataModel.getInstance(this).getMessageAttachment(id);
		((ImageView) findViewById(R.id.webImage)).setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));

		findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
