/*
 * Builds one pharmacy row with its name and a one-line address, reusing convertView through a
 * holder that caches both text views.
 */
package com.zentatia.docbookandroid.listadapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zentatia.docbookandroid.Pharmacy;
import com.zentatia.docbookandroid.Provider;
import com.zentatia.docbookandroid.R;

public class PharmacyListAdapter extends ProviderListAdapter {

	public PharmacyListAdapter(Activity parentActivity) {
		super(parentActivity);
	}

	/**
	 * Per instance, so each list inflates its cells with its own activity.
	 */
	private LayoutInflater inflater=null;
	
	@Override
	public View getListViewCell(Activity activity, Provider prov, View convertView) {

		View view = convertView;
		ViewHolder holder;
		Pharmacy p = (Pharmacy) prov;

		if (view == null) {
			if(inflater == null) {
				inflater = LayoutInflater.from(activity);
			}

			view = inflater.inflate(R.layout.list_item_pharmacy, null);

			holder = new ViewHolder();
			holder.textName = (TextView) view.findViewById(R.id.txtPharmacyName);
			holder.textAddress = (TextView) view.findViewById(R.id.txtPharmacyAddress);

			view.setTag(holder);
		} else
			holder = (ViewHolder) view.getTag();

		holder.textName.setText(p.getName());
		// With address A, city C, state S and zip Z, the result is "A  C, S Z"; the empty-string
		// argument adds a second space after the address.
		holder.textAddress.setText(String.format("%s %s %s, %s %s", p.getAddress(), "", p.getCity(), p.getState(), p.getZip()));

		return view;				
	}

	private static class ViewHolder {		
		TextView textName, textAddress;
	}
}
