/*
 * Lists the user's messages from the inbox, sent or saved folder, all held by the shared
 * MessagesFascade. onCreate sets the title and adapter, fetches the facade and calls free() on it,
 * all before the base onCreate runs. It then shows the folder radio group. A change of radio
 * button, a FOLDER_UPDATE_INTENT broadcast, or a RESULT_REFRESH_LIST result from the message
 * screen each call loadData, which asks getProviders for the checked folder. The receiver
 * registered in onCreate is unregistered in onDestroy.
 */
package com.zentatia.docbookandroid.activities.listactivities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.zentatia.docbookandroid.DocbookApplication;
import com.zentatia.docbookandroid.Message;
import com.zentatia.docbookandroid.MessagesFascade;
import com.zentatia.docbookandroid.Provider;
import com.zentatia.docbookandroid.R;
import com.zentatia.docbookandroid.activities.ViewMessageActivity;
import com.zentatia.docbookandroid.listadapters.MessageListAdapter;
import com.flurry.android.FlurryAgent;

/**
 * The user's messages; the radio group picks inbox, sent or saved. The folders are fetched anew
 * when the screen opens.
 */
public class MessagesListActivity extends ProviderListActivity
{
	private RadioGroup mFolderGroup;
	private MessagesFascade mMessages;

	private final BroadcastReceiver mFolderReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadData();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		this.mTitle = "Messages";
		mAdapter = new MessageListAdapter(this);
		FlurryAgent.logEvent("Messages View");
		DocbookApplication app = (DocbookApplication) getApplication();
		mMessages = MessagesFascade.getInstance(app, app.getUserProfile());
		mMessages.free();
		
		super.onCreate(savedInstanceState);

		mFolderGroup = (RadioGroup) findViewById(R.id.messageGroup);
		mFolderGroup.setVisibility(View.VISIBLE);
		mFolderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				loadData();
			}
		});
		// The receiver lives from onCreate to onDestroy, so folder updates also reload the list
		// while the screen is stopped behind another one.
		registerReceiver(mFolderReceiver, new IntentFilter(MessagesFascade.FOLDER_UPDATE_INTENT));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mFolderReceiver);
		super.onDestroy();
	}
	
	@Override
	protected Provider[] getProviders() {
		// If getProviders runs before the group is looked up, during super.onCreate, the inbox is
		// used. A checked id other than sent or saved, including -1 when nothing is checked, also
		// gives the inbox.
		int folder = mFolderGroup == null ? R.id.radioInbox : mFolderGroup.getCheckedRadioButtonId();
		if (folder == R.id.radioSent) {
			return mMessages.getSent();
		} else if (folder == R.id.radioSaved) {
			return mMessages.getSaved();
		}
		return mMessages.getInbox();
	}
	
	@Override
	protected void onSummaryClicked( Provider p )
	{
		Intent i = new Intent( this, ViewMessageActivity.class );
		// The clicked row is cast to Message, so every row this adapter shows must be a Message.
		// Its bundle becomes the detail screen's extras.
		i.putExtras(((Message) p).toBundle());
		// The screen is started for a result so onActivityResult can reload the list.
		startActivityForResult(i, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result code, such as a plain back press, leaves the list as it is. The request
		// code is not checked.
		if (resultCode == ViewMessageActivity.RESULT_REFRESH_LIST) {
			loadData();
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
