package com.zentatia.docbookandroid.notify;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.zentatia.docbookandroid.DocbookApplication;
import com.zentatia.docbookandroid.Message;
import com.zentatia.docbookandroid.MessagesFascade;
import com.zentatia.docbookandroid.UserProfile;
import com.zentatia.docbookandroid.activities.ViewMessageActivity;
import com.zentatia.docbookandroid.rest.MessageRestClient;
import com.zentatia.docbookandroid.rest.RestException;

/**
 * Looks up or downloads each message id into the inbox, then either opens the last one or
 * schedules a delayed retry of the whole batch.
 */
public class AddToInboxTask extends AsyncTask<Long, Void, Message> {

	private static final String TAG = "ZentaTia.AddToInboxTask";
	boolean mFireViewIntent;
	Context mContext;
	ProgressDialog mPd;
	/**
	 * Starts empty so a retry launched before doInBackground ran still receives a valid array.
	 */
	Long[] mMessageIds = new Long[0];
	
	/**
	 * Constructor
	 * @param fireViewIntent -- true if an intent to view the message should be fired
	 * @param context - Context to fire intents against
	 */
	public AddToInboxTask(boolean fireViewIntent, Context context) {
		Log.i(TAG, "AddToInboxTask constructing");
		mFireViewIntent = fireViewIntent;
		mContext = context;
		Log.i(TAG, "AddToInboxTask constructed");
	}
	
	@Override
    protected void onPreExecute() {
		
		if (mFireViewIntent)
		{
	        mPd = new ProgressDialog(mContext);
	    	mPd.setMessage("Loading message...");    
	    	mPd.show();
		}
    }
	
	@Override
	protected Message doInBackground(Long... ids) {
		// Kept so onPostExecute can hand the same ids to a retry task.
		mMessageIds = ids;
		DocbookApplication app = (DocbookApplication) mContext.getApplicationContext();
		UserProfile profile = app.getUserProfile();
		MessageRestClient messageRestSvc = new MessageRestClient(app, profile, true);
		MessagesFascade messageDb = MessagesFascade.getInstance(app, profile);
		Message message = null;
		for (Long id : ids)
		{
			// Check if the message already is s part of the inbox
			boolean alreadyLoaded = false;
			Message [] currInbox = messageDb.getInbox();
			if (currInbox != null)
			{
				for (Message msgInList : currInbox)
				{
					// Compares with == between getId() and a boxed Long; the outcome depends on
					// getId()'s return type.
					if (msgInList.getId() == id)
					{
						alreadyLoaded = true;
						message = msgInList;
						break;
					}
				}
			}
			
			if (!alreadyLoaded)
			{
				// Get the message from the server and add to Inbox
				try {
					message = messageRestSvc.getMessage(id);
					if (message != null)
						messageDb.addNewMessage(message);
				} catch (RestException e) {
					Log.e(TAG, "Could not load message "+id,e);
				}
			}
		}
		
		// Only the result for the last id is returned; a failed last id yields null and retries
		// every id even if earlier ones loaded.
		return message;
	}

	@Override
    public void onPostExecute(Message message) {
		
		// if we could not load the message, need to retry
		if (message == null)
		{
			if (mFireViewIntent)
				mPd.dismiss();
			Toast.makeText(mContext, "Couldn't load message at this time, it will be loaded automatically when a connection can be made.", Toast.LENGTH_LONG).show();
			Log.i(TAG, "Retrying to load messages in background");
			// The retry never shows a view intent; if it also fails it schedules another retry, so
			// retries repeat every minute until a load succeeds. It runs on the pool, as its minute
			// of waiting would otherwise hold up every other task of the app.
			new RetryTask(false, mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mMessageIds);
		}
		else
		{
			// Without a view intent there is no dialog to dismiss and the context is not finished.
			if (!mFireViewIntent)
				return;
			mPd.dismiss();
			Intent intent = new Intent(mContext, ViewMessageActivity.class);
		    intent.putExtras(message.toBundle()); 
		    mContext.startActivity(intent);
		}
		// Reached on failure even when a view intent was requested, so the hosting activity closes
		// after the retry is scheduled.
		if (mContext instanceof Activity)
			((Activity)mContext).finish();
    }
	/**
	 * Task for handling retries.
	 * 
	 */
	private class RetryTask extends AddToInboxTask {

		public RetryTask(boolean fireViewIntent, Context context) {
			super(fireViewIntent, context);
		}

		@Override
		protected Message doInBackground(Long... ids) {
			
			// Wait a minute before retrying the load
			try {
				// Delays the retry by 60000 ms (one minute); this runs on the background thread,
				// not the UI thread.
				Thread.sleep(60000);
			} catch (InterruptedException e) {}
			
			return super.doInBackground(ids);
		}
	    
	}
}
