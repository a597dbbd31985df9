/*
 * Builds one specialty row, reusing convertView through a holder. The row shows the description
 * alone when it equals the abbreviation, and otherwise the description followed by the
 * abbreviation in parentheses.
 */
package com.zentatia.docbookandroid.listadapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zentatia.docbookandroid.Provider;
import com.zentatia.docbookandroid.R;
import com.zentatia.docbookandroid.Specialty;

public class SpecialtyListAdapter extends ProviderListAdapter {

	public SpecialtyListAdapter(Activity parentActivity) {
		super(parentActivity);
	}

	/**
	 * Created on first need from the activity passed to getListViewCell and reused for later rows.
	 */
	private LayoutInflater inflater=null;

	@Override
	public View getListViewCell(Activity activity, Provider prov, View convertView) {

		View view = convertView;
		ViewHolder holder;
		Specialty s = (Specialty) prov;

		if (view == null) {
			if(inflater == null) {
				inflater = LayoutInflater.from(activity);
			}

			view = inflater.inflate(R.layout.list_item_specialty, null);

			holder = new ViewHolder();
			holder.textSpecialty = (TextView) view.findViewById(R.id.txtSpecialtyName);
			view.setTag(holder);

		} else
			holder = (ViewHolder) view.getTag();

		// With description Cardiology and abbreviation CARD the row reads "Cardiology (CARD)";
		// with both equal to X it reads "X".
		if (s.getAbbreviation().equals(s.getDescription())) {
			holder.textSpecialty.setText(s.getDescription());
		} else {
			holder.textSpecialty.setText(s.getDescription()+ " (" + s.getAbbreviation() + ")");
		}
		if (view.getTag() == null) view.setTag(s.getAbbreviation());

		return view;
	}

	private static class ViewHolder {		
		TextView textSpecialty;
	}
}
