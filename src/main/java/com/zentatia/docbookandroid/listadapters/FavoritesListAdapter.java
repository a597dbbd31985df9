/*
 * Shows a mixed favorites list by handing each row to the physician, pharmacy or specialty adapter
 * that matches the row's exact class, then adding a click that opens the matching screen. Each row
 * is built fresh, because null is passed as convertView. The view's tag is then replaced by the
 * provider's Bundle, which the physician and pharmacy click handlers read back as intent extras.
 */
package com.zentatia.docbookandroid.listadapters;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zentatia.docbookandroid.Pharmacy;
import com.zentatia.docbookandroid.Physician;
import com.zentatia.docbookandroid.Provider;
import com.zentatia.docbookandroid.Specialty;
import com.zentatia.docbookandroid.activities.PharmacyDetailActivity;
import com.zentatia.docbookandroid.activities.PhysicianDetailActivity;
import com.zentatia.docbookandroid.activities.listactivities.PhysiciansListActivity;

public class FavoritesListAdapter extends ProviderListAdapter {
	protected PhysicianListAdapter physLA;
	protected PharmacyListAdapter pharmaLA;
	protected SpecialtyListAdapter specialtyLA;
	/**
	 * Set at the start of getListViewCell and read at its end to tag the view, so it holds only
	 * the last row asked for.
	 */
	protected Provider mCurrentProvider = null;

	public FavoritesListAdapter(Activity activity) {
		super(activity);
		physLA = new PhysicianListAdapter(activity);
		pharmaLA = new PharmacyListAdapter(activity);
		specialtyLA = new SpecialtyListAdapter(activity);
	}

	@Override
	/**
	 * Uses concrete adapters for each type of cell in the favorites list
	 */
	public View getListViewCell(Activity activity, final Provider p, View convertView) {
		mCurrentProvider = p;

		// Fallback for a class that none of the checks below match; because getClass().equals is
		// used, a subclass of Physician, Pharmacy or Specialty also ends up with this text.
		View v = new TextView(activity);
		((TextView)v).setText("Programming error, didn't handle: "+ p.getClass());

		if (p.getClass().equals(Physician.class)) {
			v = physLA.getListViewCell(activity, p, null);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View theView) {
					// The tag read here is the Bundle set at the end of getListViewCell, not the
					// inner adapter's view holder.
					Intent i = new Intent(mActivity, PhysicianDetailActivity.class);
					i.putExtras((Bundle) theView.getTag());
					mActivity.startActivity(i);    		}
			});
		}
		if (p.getClass().equals(Pharmacy.class)) {
			v = pharmaLA.getListViewCell(activity, p, null);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View theView) {
					Intent i = new Intent(mActivity, PharmacyDetailActivity.class);
					i.putExtras((Bundle) theView.getTag());
					mActivity.startActivity(i);
				}
			});
		}
		if (p.getClass().equals(Specialty.class)) {
			v = specialtyLA.getListViewCell(activity, p, null);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses the specialty captured from this call rather than the view's tag.
					Intent i = new Intent(mActivity, PhysiciansListActivity.class);
					i.putExtra("specialty_abbrev", ((Specialty)p).getAbbreviation());
					mActivity.startActivity(i);
				}
			});
		}

		// Overwrites the view holder tag the inner adapter set, so these rows cannot be handed
		// back to that adapter as convertView.
		v.setTag(mCurrentProvider.toBundle());

		return v;
	}
}
