/*
 * Shows the main grid and keeps its Messages badge current. LABELS, ICONS and TARGETS are parallel
 * arrays indexed by grid position; a click opens the target activity, or the info page where the
 * target is null. UnreadCountTask fetches the unread count off the UI thread at start and again on
 * each folder update broadcast, and its result redraws the grid. onCreate also starts
 * NotificationHelperService and sets an hourly inexact alarm that broadcasts to
 * UpdateAlarmReceiver.
 */
package com.zentatia.docbookandroid.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentatia.docbookandroid.DocbookApplication;
import com.zentatia.docbookandroid.MessagesFascade;
import com.zentatia.docbookandroid.NotificationHelperService;
import com.zentatia.docbookandroid.R;
import com.zentatia.docbookandroid.activities.listactivities.FavoritesListActivity;
import com.zentatia.docbookandroid.activities.listactivities.MessagesListActivity;
import com.zentatia.docbookandroid.activities.listactivities.PharmaciesListActivity;
import com.zentatia.docbookandroid.activities.listactivities.PhysiciansListActivity;
import com.zentatia.docbookandroid.activities.listactivities.SpecialtiesListActivity;
import com.zentatia.docbookandroid.data.UpdateAlarmReceiver;
import com.flurry.android.FlurryAgent;

/**
 * Main screen: a grid of the app's sections, the Messages cell showing the unread count. Once the
 * user gets here the notification service runs and the data update alarm is set.
 */
public class MainContainerActivity extends DocbookActivity {

	/**
	 * The three arrays must keep the same length and order, since getCount uses LABELS.length for
	 * all of them.
	 */
	private static final String[] LABELS = { "Messages", "Physicians", "Specialties", "Pharmacies", "Favorites", "Options", "Help" };
	private static final int[] ICONS = { R.drawable.messages, R.drawable.physicians, R.drawable.specialties,
			R.drawable.pharmacies, R.drawable.favorite, R.drawable.options, R.drawable.help };
	/**
	 * Help has no activity; the null makes a click show the info page instead.
	 */
	private static final Class<?>[] TARGETS = { MessagesListActivity.class, PhysiciansListActivity.class,
			SpecialtiesListActivity.class, PharmaciesListActivity.class, FavoritesListActivity.class, SettingsActivity.class, null };

	/**
	 * Written only in onPostExecute on the UI thread, and read by getView.
	 */
	private int mUnreadCount;
	private BaseAdapter mAdapter;
	/**
	 * Any FOLDER_UPDATE_INTENT broadcast triggers a fresh count; the intent's contents are not
	 * read.
	 */
	private final BroadcastReceiver mFolderReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			new UnreadCountTask().execute();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		mAdapter = new BaseAdapter() {
			public int getCount() {
				return LABELS.length;
			}

			public Object getItem(int position) {
				return LABELS[position];
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// Cells are recycled, so the icon, label, badge text and visibility are set every
				// time.
				View cell = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.icon, parent, false);
				((ImageView) cell.findViewById(R.id.iconImageView)).setImageResource(ICONS[position]);
				((TextView) cell.findViewById(R.id.iconTextView)).setText(LABELS[position]);
				TextView badge = (TextView) cell.findViewById(R.id.badge);
				badge.setText(String.valueOf(mUnreadCount));
				// The badge shows only at position 0 (Messages) and only for a positive count: 3
				// unread shows "3", 0 hides it.
				badge.setVisibility(position == 0 && mUnreadCount > 0 ? View.VISIBLE : View.GONE);
				return cell;
			}
		};
		GridView grid = (GridView) findViewById(R.id.mainGridView);
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (TARGETS[position] == null) {
					showWebPage(MainContainerActivity.this, R.layout.appinfo, R.id.infoWebView, R.string.info_url);
				} else {
					startActivity(new Intent(MainContainerActivity.this, TARGETS[position]));
				}
			}
		});

		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(mFolderReceiver, new IntentFilter(MessagesFascade.FOLDER_UPDATE_INTENT));
		new UnreadCountTask().execute();

		startService(new Intent(this, NotificationHelperService.class));
		Intent update = new Intent(this, UpdateAlarmReceiver.class);
		// The receiver gets force=false on every alarm.
		update.putExtra("force", false);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		// First fires one hour from now, then about hourly; RTC does not wake the device. With
		// request code 0 and flags 0, each onCreate gets a matching PendingIntent, so the new
		// alarm replaces the earlier one.
		am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR,
				AlarmManager.INTERVAL_HOUR, PendingIntent.getBroadcast(this, 0, update, 0));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mFolderReceiver);
		super.onDestroy();
	}

	private class UnreadCountTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... nothing) {
			DocbookApplication app = (DocbookApplication) getApplication();
			// The count is taken on the worker thread, never on the UI thread.
			return MessagesFascade.getInstance(app, app.getUserProfile()).getUnreadCount();
		}

		@Override
		protected void onPostExecute(Integer count) {
			mUnreadCount = count;
			// Redraws every cell so getView picks up the new count.
			mAdapter.notifyDataSetChanged();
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
