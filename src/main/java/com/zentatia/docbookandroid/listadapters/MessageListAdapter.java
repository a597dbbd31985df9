/*
 * Renders one message per row: the other party, the subject, reply and unread markers, a short
 * send time and an avatar. The signed-in user's profile, read from the application at
 * construction, decides whether the row names the recipient or the sender, and the avatar follows
 * that choice. Rows reuse convertView through a view holder. getSections returns null, so this
 * list has no letter index.
 */
package com.zentatia.docbookandroid.listadapters;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentatia.docbookandroid.DocbookApplication;
import com.zentatia.docbookandroid.Message;
import com.zentatia.docbookandroid.Provider;
import com.zentatia.docbookandroid.R;
import com.zentatia.docbookandroid.UserProfile;
import com.zentatia.docbookandroid.utility.StaticURLFetcher;

import java.io.File;
import java.util.Date;

public class MessageListAdapter extends ProviderListAdapter {

	/**
	 * One per adapter, from the activity that shows its list.
	 */
	private LayoutInflater inflater = null;
	/**
	 * Read once in the constructor; its physician id decides, per row, whether the user sent the
	 * message.
	 */
	UserProfile mUserProfile;

	public MessageListAdapter (Activity parentActivity) {
		super(parentActivity);
		DocbookApplication app = (DocbookApplication) parentActivity.getApplication();
		mUserProfile = app.getUserProfile();
	}

	/**
	 * Replaces the base adapter's A to Z letters with no sections.
	 */
	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public View getListViewCell(Activity activity, Provider p, View convertView) {
		View view = convertView;
		Message msg = (Message) p;
		ViewHolder holder;

		// A row is inflated only when there is no view to reuse; a reused row already carries its
		// holder as its tag.
		if (view == null) {
			if (inflater == null) {
				inflater = LayoutInflater.from(activity);
			}

			view = inflater.inflate(R.layout.list_item_message, null);
			holder = new ViewHolder();

			holder.physicianName = (TextView) view.findViewById(R.id.txtPhysicianName);
			holder.messageSummary = (TextView) view.findViewById(R.id.txtMessageSummary);
			holder.icon = (ImageView) view.findViewById(R.id.icon);
			holder.sentDate = (TextView) view.findViewById(R.id.txtSentTime);
			holder.layoutDidReply = view.findViewById(R.id.layoutDidReply);
			holder.layoutUnread = view.findViewById(R.id.layoutUnread);
			holder.icon = (ImageView) view.findViewById(R.id.icon);
			view.setTag(holder);
		} else
			holder = (ViewHolder) view.getTag();

		boolean showTo = false;

		// When the user is the sender, the row shows the recipient with a "To: " prefix and the
		// recipient's image.
		if (msg.mFrom.getDbId() == mUserProfile.getPhysicianId())
			showTo = true;
			
		if (showTo)
			holder.physicianName.setText("To: " + msg.getTo().getFormattedFullName());
		else
			holder.physicianName.setText(msg.mFrom.getFormattedFullName());

		holder.messageSummary.setText(msg.getSubject());

		if (msg.getHasReply()) 
			holder.layoutDidReply.setVisibility(View.VISIBLE);
		else
			holder.layoutDidReply.setVisibility(View.GONE);

		if (msg.getRead())
			holder.layoutUnread.setVisibility(View.GONE);
		else
			holder.layoutUnread.setVisibility(View.VISIBLE);

		Date timeSent = msg.getTimeSent();
		String timeText;

		Long now = new Date().getTime();
		Long age = now - timeSent.getTime();

		// Measured as under 24 hours, not as the same calendar day. Such messages show
		// hour:minute, so 9 and 5 give 9:05. Older ones show month/day/two-digit year: getMonth
		// counts from zero, hence the +1, and getYear counts from 1900, so 105 becomes 2005 and
		// prints as 05.
		if (age < (DateUtils.DAY_IN_MILLIS)) {
			timeText = String.format("%d:%02d", timeSent.getHours(), timeSent.getMinutes());

		} else {
			timeText = String.format("%d/%d/%02d", timeSent.getMonth()+1, timeSent.getDate(), (timeSent.getYear()+1900) % 100);
		}

		holder.sentDate.setText(timeText);
		StaticURLFetcher fetcher = StaticURLFetcher.getInstance(activity);
		
		String imageUrl;
		
		if (showTo)
			imageUrl = msg.getTo().getImageUrl();
		else
			imageUrl = msg.mFrom.getImageUrl();
		
		// Called with no listener; a null result means there is no file to show, and the
		// placeholder icon is used.
		File f = fetcher.request(imageUrl, null, null);
		if (f==null) {
			holder.icon.setImageResource(R.drawable.unknown_doc_48x47);
		} else {
			holder.icon.setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()));
		}

		return view;
	}

	/**
	 * Caches the row's child views so a reused row skips findViewById.
	 */
	private static class ViewHolder {
		TextView physicianName;
		TextView messageSummary;
		TextView sentDate;
		View layoutDidReply;
		View layoutUnread;
		ImageView icon;
	}

	}
