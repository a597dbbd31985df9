/*
 * Builds one physician row with name, primary specialty, a background that marks whether the
 * physician can be messaged, and an avatar loaded through a callback. The icon first shows a
 * placeholder and is tagged with its image URL. StaticURLFetcher receives the icon as the
 * passthrough, and the callback posts the bitmap to the UI thread only when the icon's tag is
 * still the URL it fetched for. A row reused for another physician in the meantime therefore keeps
 * its own image.
 */
package com.zentatia.docbookandroid.listadapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentatia.docbookandroid.Physician;
import com.zentatia.docbookandroid.Provider;
import com.zentatia.docbookandroid.R;
import com.zentatia.docbookandroid.activities.UpdateImageRunnable;
import com.zentatia.docbookandroid.utility.L;
import com.zentatia.docbookandroid.utility.StaticURLFetcher;

public class PhysicianListAdapter extends ProviderListAdapter {

	public PhysicianListAdapter(Activity theActivity) {
		super(theActivity);
	}

	private LayoutInflater inflater = null;

	@Override
	public View getListViewCell(Activity activity, Provider prov, View convertView) {

		View view = convertView;
		ViewHolder holder;
		Physician p = (Physician) prov;

		if (view == null) {
			if(inflater == null) {
				inflater = LayoutInflater.from(activity);
			}
			view = inflater.inflate(R.layout.list_item_physician, null);

			holder = new ViewHolder();
			holder.textFirstName = (TextView) view.findViewById(R.id.txtFirstName);
			holder.textLastName = (TextView) view.findViewById(R.id.txtLastName);
			holder.textSpeciality = (TextView) view.findViewById(R.id.txtSpeciality);
			holder.layoutPhysician = (LinearLayout) view.findViewById(R.id.physician);
			holder.icon = (ImageView) view.findViewById(R.id.icon);

			view.setTag(holder);
		} else
			holder = (ViewHolder) view.getTag();

		holder.textFirstName.setText(p.getFirstName());
		holder.textLastName.setText(p.getLastName());
		holder.textSpeciality.setText(p.getSpecialtyPrimary());

		// Both branches set a background because a reused row would otherwise keep the previous
		// physician's background.
		if (p.getCanMessage()) {
			holder.layoutPhysician.setBackgroundResource(R.drawable.db_white_bg_gradient);
		}
		else {
			holder.layoutPhysician.setBackgroundResource(R.color.db_white_background_light);
		}
		StaticURLFetcher fetcher = StaticURLFetcher.getInstance(activity);
		final String imageUrl = p.getImageUrl();

		// Set before the request so a reused icon does not keep showing the previous image while
		// the fetch runs.
		holder.icon.setImageResource(R.drawable.unknown_doc_48x47);
		holder.icon.setTag(imageUrl);

		fetcher.request(imageUrl, new StaticURLFetcher.OnFileReadyListener() {

			@Override
			public void onFileReady(Bitmap b, String urlStr, Object passthrough) {
				ImageView iv = (ImageView)passthrough;
				String tag = (String) iv.getTag();
				// Compares the tag and urlStr by reference; when they differ, the icon has been
				// rebound to another row since the request.
				if (tag!=(urlStr)) {
					L.d("Callback image on no longer visible iv, ignoring");
				} else {
					// Runs on the adapter's stored activity rather than the activity argument, so
					// the image is set on the UI thread.
					getmActivity().runOnUiThread(new UpdateImageRunnable(iv, b));
				}
			}}, holder.icon);

		return view;
	}

	/**
	 * Cached child views, stored as the row's tag for reuse.
	 */
	private static class ViewHolder {
		ImageView icon;
		TextView textFirstName, textLastName, textSpeciality;
		LinearLayout layoutPhysician;
	}
}
