/*
 * Shows one message passed in the intent extras and offers delete, save and reply. onCreate clears
 * the text fields, shows a progress dialog, wires the buttons and starts LoadMessageTask. That
 * task builds the Message in the background and marks it read. Its onPostExecute fills the views,
 * fetches the physician photo and then starts LoadAttachmentsTask. The attachment task downloads
 * each image, stores a JPEG copy locally and builds thumbnails. Its onPostExecute adds the
 * thumbnails to the layout and links each one to PhotoViewActivity by its stored id.
 */
package com.zentatia.docbookandroid.activities;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentatia.docbookandroid.DocbookApplication;
import com.zentatia.docbookandroid.Message;
import com.zentatia.docbookandroid.MessagesFascade;
import com.zentatia.docbookandroid.Patient;
import com.zentatia.docbookandroid.Physician;
import com.zentatia.docbookandroid.R;
import com.zentatia.docbookandroid.UserProfile;
import com.zentatia.docbookandroid.data.PersistedDataModel;
import com.zentatia.docbookandroid.rest.MessageRestClient;
import com.zentatia.docbookandroid.rest.RestException;
import com.zentatia.docbookandroid.utility.L;
import com.zentatia.docbookandroid.utility.StaticURLFetcher;
import com.flurry.android.FlurryAgent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class ViewMessageActivity extends DocbookActivity {
	
	/**
	 * The physician shown in the header. This is the sender, or the recipient when the current
	 * user sent the message; showTo marks the recipient case.
	 */
	private Physician	mPhysToDisplay;
	private boolean		showTo;
	private TextView	mTxtDrName;
	private TextView 	mTxtSubject;
	private TextView 	mTxtPriority;
	private TextView 	mSentDate;
	
	private ProgressDialog mProgressDialog;
	
	/**
	 * Built by LoadMessageTask from the intent extras. The button handlers and LoadAttachmentsTask
	 * read it.
	 */
	private Message mMsg;
	private ImageView mPhysImageView;
	
	/**
	 * Result code set after a delete or save, so the calling screen knows to refresh its list.
	 */
	public static int RESULT_REFRESH_LIST = 291;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		L.d("ViewMessageActivity onCreate");
		setContentView(R.layout.viewmessage);
		
		mTxtDrName = (TextView)findViewById(R.id.txtDrName);
		// Fields start empty until LoadMessageTask's onPostExecute fills them.
		mTxtDrName.setText("");
				
		mTxtSubject = (TextView)findViewById(R.id.txtSubject);
		mTxtSubject.setText("");
		
		mTxtPriority = (TextView)findViewById(R.id.txtPriority);
		mTxtPriority.setText("");
		
		mSentDate = (TextView)findViewById(R.id.txtDateTimeSent);
		mSentDate.setText("");
		
		mProgressDialog = new ProgressDialog(this);        	
    	mProgressDialog.setTitle("Please wait");
    	mProgressDialog.setMessage("Loading message from server");
    	mProgressDialog.show();
		
		Button b = (Button)findViewById(R.id.btnDelete);
		L.d("delete button: " + b);			
		b.setOnClickListener(new Button.OnClickListener() {				
			public void onClick(View v) {
				AlertDialog.Builder b = new AlertDialog.Builder(ViewMessageActivity.this);
				b.setTitle("Confirm");
				b.setMessage("Are you sure you want to delete this message?  This can not be undone.");
				b.setPositiveButton("Yes", new DialogInterface.OnClickListener() {					
					public void onClick(DialogInterface arg0, int arg1) {
						DocbookApplication app = (DocbookApplication) getApplicationContext();
						UserProfile profile = app.getUserProfile();
						MessagesFascade messages = MessagesFascade.getInstance(ViewMessageActivity.this,profile);					
						// After deleting, the result code is set before finish() so the caller
						// receives it.
						messages.delete(mMsg);
						ViewMessageActivity.this.setResult(RESULT_REFRESH_LIST);
						ViewMessageActivity.this.finish();						
					}
				});
				b.setNegativeButton("No", null);
				b.show();
			}
		});
		
		b = (Button)findViewById(R.id.btnSave);
		b.setOnClickListener(new Button.OnClickListener() {				
				public void onClick(View v) {
					AlertDialog.Builder b = new AlertDialog.Builder(ViewMessageActivity.this);
					b.setTitle("Confirm");
					b.setMessage("Would you like to move this message to your saved folder?");
					b.setPositiveButton("Yes", new DialogInterface.OnClickListener() {					
						public void onClick(DialogInterface arg0, int arg1) {
							L.d("Moving message to saved");
							DocbookApplication app = (DocbookApplication) getApplicationContext();
							UserProfile profile = app.getUserProfile();
							MessagesFascade messages = MessagesFascade.getInstance(ViewMessageActivity.this,profile);					
							// Moves the message to the saved folder, then returns the same refresh
							// result as delete.
							messages.save(mMsg);
							ViewMessageActivity.this.setResult(RESULT_REFRESH_LIST);
							ViewMessageActivity.this.finish();						
						}
					});
					b.setNegativeButton("No", null);
					b.show();				
			}});			
		
		b = (Button)findViewById(R.id.btnReply);
		b.setOnClickListener(new Button.OnClickListener() {				
			public void onClick(View v) {	
				Intent i = new Intent(ViewMessageActivity.this, ComposeMessageActivity.class);
				// The message's own id becomes its reply id before it is bundled. The compose
				// screen gets the message bundle plus the sender's physician bundle.
				mMsg.setReplyId(mMsg.getId());
				i.putExtras(mMsg.toBundle());				
				i.putExtras(mMsg.getFromPhysician().toBundle());
				
				startActivity(i);				
			}
		});
		
		LoadMessageTask task = new LoadMessageTask();
		task.execute();
		
		// Opening any message clears every notification this app has posted.
		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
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

	private class LoadMessageTask extends AsyncTask<Void,Void,Void> {
				
		/**
		 * Runs off the UI thread, so it only builds the model and marks the message read; all view
		 * work waits for onPostExecute.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			
			DocbookApplication app = (DocbookApplication) getApplicationContext();
			UserProfile profile = app.getUserProfile();
						
			mMsg = new Message(ViewMessageActivity.this,getIntent().getExtras());
			
			//load the physician, check if it's us, if so reverse						
			mPhysToDisplay = mMsg.getFromPhysician();
			
			// When the sender's id equals the logged-in physician's id, the message was sent by
			// this user. The recipient is shown instead, with a "To: " prefix.
			if(mPhysToDisplay.getDbId() == profile.getPhysicianId() )
			{
				mPhysToDisplay = mMsg.getTo();
				showTo = true;
			}
			
			//mark as read, whether it is or not
			MessagesFascade messages = MessagesFascade.getInstance(ViewMessageActivity.this,profile);
			messages.markAsRead(mMsg);
			
			return null;
		}
		
		@Override
		public void onPostExecute(Void nothing) {
			
			mPhysImageView = (ImageView)findViewById(R.id.ivDrPic);
			mPhysImageView.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {				    			
					Intent i = new Intent(ViewMessageActivity.this, PhysicianDetailActivity.class);
					i.putExtras(mPhysToDisplay.toBundle());				
				    startActivity(i);				
				}
			});			
			
			StaticURLFetcher fetcher = StaticURLFetcher.getInstance(ViewMessageActivity.this);
			// The image arrives through a callback, which posts UpdateImageRunnable so the view is
			// changed on the UI thread whatever thread calls back.
			fetcher.request(mPhysToDisplay.getImageUrl(),
					new StaticURLFetcher.OnFileReadyListener() {						
						public void onFileReady(Bitmap b, String urlStr, Object passthrough) {
							runOnUiThread( new UpdateImageRunnable(mPhysImageView,b));							
						}
					}, 
					null);
			
			// For example, a sent message shows "To: " plus the recipient's full name, while a
			// received one shows the sender's name alone.
			mTxtDrName.setText(String.format("%s%s",(showTo ? "To: " : ""), mPhysToDisplay.getFormattedFullName() ));				
						
			mTxtSubject.setText(mMsg.getSubject());
			
			TextView txtBody = (TextView)findViewById(R.id.txtBody);								
			txtBody.setText(mMsg.getBody());
			txtBody.setMovementMethod(ScrollingMovementMethod.getInstance());
						
			mSentDate.setText(mMsg.getTimeSent().toLocaleString());
			
			mTxtPriority.setText(mMsg.getPriorityName());
			
			TextView tvPatient = (TextView) findViewById(R.id.txtPatientInfo);
			Patient p = mMsg.getPatient();                                        
			// The patient line is removed from the layout when there is no patient, or when the
			// name is null or empty.
			if(p == null || p.getName() == null || p.getName().length() == 0)
			{
				tvPatient.setVisibility(View.GONE);					
			}
			else
			{
				tvPatient.setText(mMsg.getPatient().toString());
			}
			
			try
			{
				// An IllegalArgumentException from cancel is ignored, so the attachment load below
				// still starts.
				mProgressDialog.cancel();
			}
			catch(IllegalArgumentException e) {}
			
			// Attachments load only after the message is built, because this task reads mMsg's
			// attachment list.
			LoadAttachmentsTask task = new LoadAttachmentsTask();
			task.execute();
		}				
	}
	
	private class LoadAttachmentsTask extends AsyncTask<Void,Void,Void> {
		
		/**
		 * Parallel lists, filled together in doInBackground and read by the same index in
		 * onPostExecute.
		 */
		ArrayList<Long> mImageIds = new ArrayList<Long>();
		ArrayList<ImageView> mThumbnailViews = new ArrayList<ImageView>();
		
		//set when at least one image was loaded
		boolean haveImages = false;
		
		/**
		 * Loads attachments one after another on a background thread. An attachment that still has
		 * no bitmap after its tries is skipped and gets no thumbnail.
		 */
		protected Void doInBackground(Void... nothing) {
			
			DocbookApplication app = (DocbookApplication) getApplicationContext();
			UserProfile profile = app.getUserProfile();
			
			MessageRestClient restClient = new MessageRestClient(
					ViewMessageActivity.this, 
					profile, 
					false				
			);
			
			ArrayList<Message.Attachment> attachments = mMsg.getAttachments();
			
			L.d("Loading " + attachments.size() + " attachments");
			
			for(int i=0;i<attachments.size();i++)
			{
				Message.Attachment attachment = attachments.get(i);		
				Bitmap rawBitmap = null;				
		
				// A RestException and a null result each use up one try.
				int trys = 3;
				// Makes at most three calls. For example, two failures and then a success take
				// trys from 3 to 0 and keep the bitmap. Three failures also end at 0, with the
				// bitmap still null.
				do {				
					try {
						rawBitmap = restClient.getImage(attachment);
					} catch (RestException e1) {
						L.d(e1.getLocalizedMessage());
					}
					trys--;
					L.d("Added " + i);
				} while (rawBitmap == null && trys > 0);
				
				if(rawBitmap != null)
				{
					haveImages = true;
							
						
					ByteArrayOutputStream baos = new ByteArrayOutputStream();  
					// The full image is stored as JPEG at quality 90. The id that comes back is
					// what PhotoViewActivity later uses to load it.
					rawBitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);

					//TODO, cleanup local data when we delete an MSG
					PersistedDataModel model = PersistedDataModel.getInstance(ViewMessageActivity.this);
					final long id = model.saveMessageAttachment("image/jpeg", baos.toByteArray());
					L.d("Wrote File Locally to ID " + id);    				
					
					ImageView iv = new ImageView(ViewMessageActivity.this);
					
					int adjustedWidth = 100;
					int adjustedHeight= 100;
					
					// Every thumbnail is forced to 100 by 100 pixels whatever its aspect ratio,
					// matching the FIT_XY scale type and the fixed layout size.
					Bitmap adjusted = Bitmap.createScaledBitmap(rawBitmap, adjustedWidth, adjustedHeight, true);				
					iv.setImageBitmap(adjusted);
					rawBitmap.recycle(); //free the full-size bitmap
					
					iv.setLayoutParams(new LinearLayout.LayoutParams(adjustedWidth,adjustedHeight));
					
					iv.setScaleType(ImageView.ScaleType.FIT_XY);
					
					mThumbnailViews.add(iv);
					mImageIds.add(id);
				}
				
			}
			return null;
			
		}
		
		public void onPostExecute(Void nothing) {
			
			// The views were made on the background thread but are attached here on the UI thread.
			for(int i=0;i<mThumbnailViews.size();i++)
			{
				final ImageView iv = mThumbnailViews.get(i);	
				
				ViewGroup photoContainer = (ViewGroup)ViewMessageActivity.this.findViewById(R.id.layoutImages);
				photoContainer.addView(iv);
				// Copied into a final local so each click listener opens its own image.
				final long imageId = mImageIds.get(i);
				iv.setOnClickListener(new View.OnClickListener() {
			    	
					public void onClick(View v) {
				    	
						L.d("Loading Image w/ ID " + imageId);
						
						Intent intent = new Intent(ViewMessageActivity.this,PhotoViewActivity.class);					
						intent.putExtra(PhotoViewActivity.PHOTO_MESSAGE_ID, imageId);
						startActivity(intent);									
					}
				});
			}
			
			// If any image loaded, only the loading text is hidden; INVISIBLE keeps its space.
			// Otherwise, including when there are no attachments, the whole photo section is
			// removed with GONE.
			if(haveImages)
			{
				View v = findViewById(R.id.txtLoadingImages);
				v.setVisibility(View.INVISIBLE);
			}
			else
			{
				L.d("no phtoos");
				View v = findViewById(R.id.layoutPhotos);
				v.setVisibility(View.GONE);
			}								
		}
	}
	
	public void onClick(View v) {
		
	}
}
