package com.zentatia.docbookandroid.listadapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import com.zentatia.docbookandroid.Provider;
import com.zentatia.docbookandroid.utility.L;

/**
 * Base adapter over an array of providers, with alphabetic fast-scroll sections; subclasses supply
 * the cell view.
 */
public abstract class ProviderListAdapter extends BaseAdapter implements SectionIndexer {
	Activity mActivity;
	/**
	 * Must hold one entry per section from getSections before fast scrolling is used, or the
	 * lookups below throw.
	 */
	public int[] mSelectionIndicies;// these ints contain the positions of each title within the fastscroller
	private Provider[] mProviders;

	/**
	 * A cell of the list - this is activity agnostic.  It should not block even if it needs to handle callbacks
	 * @param activity Minimal activity context
	 * @param p The provider being displayed
	 * @param convertView Object used to reuse UI widgets
	 * @return The list cell
	 */
	public abstract View getListViewCell(Activity activity, Provider p, View convertView);

	public ProviderListAdapter (Activity activity){
		setmActivity(activity);
	}

	@Override
	public int getCount() {
		// Zero until setProviders is called, so an empty list shows nothing.
		return mProviders==null ? 0 :  mProviders.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the index, not the provider; use getProviderAt for the object.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Provider p = getProviderAt(position);
		return getListViewCell(getmActivity(), p, convertView);
	}

	public Provider getProviderAt(int position) {
		return mProviders[position];
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		return mSelectionIndicies[sectionIndex];
	}

	@Override
	public int getSectionForPosition(int pos) {

		// The last section whose start is at or below pos is the letter of that row.
		for (int i=mSelectionIndicies.length - 1; i >= 0; i--) {
			int position = mSelectionIndicies[i];
			if(pos >= position){
				L.d(String.format("position: %d is section: %d", pos, i));
				return i;
			}
		}
		L.d("Unexpected in getSectionForPosition");
		return 0;
	}

	@Override
	public Object[] getSections() {
		// Letters A to Z at indices 0 to 25.
		String[] section = new String[26];
		for (char c = 'A'; c <='Z'; c++) 
			section[c-'A'] = String.format("%c", c);
		return section;
	}
	
	/**
	 * Updates the backing list and notifies downstream that UI needs to be re-rendered, both
	 * in one UI thread runnable.
	 * 
	 * @param providers New receiver of provider content
	 */
	public void setProviders(final Provider[] providers) {
		// The array is swapped together with the notify, on the UI thread (at once when called
		// there), so the list never reads new data before it is told to refresh.
		getmActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProviders = providers;
				notifyDataSetChanged();
			}} );
	}

	public void setmActivity(Activity mActivity) {
		this.mActivity = mActivity;
	}

	public Activity getmActivity() {
		return mActivity;
	}
}
