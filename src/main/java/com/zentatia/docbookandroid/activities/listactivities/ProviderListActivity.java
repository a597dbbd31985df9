/*
 * Shows a filterable list of providers that is loaded in the background and indexed by first
 * letter. A subclass sets mTitle and mAdapter, then calls onCreate, which wires the search box,
 * clear button and list and starts LoadDataTask. That task fetches through getProviders, builds
 * the A–Z row table on the adapter, then attaches the adapter and click listener and applies any
 * search intent. Typed filter text and search intents both go through doSearch, whose SearchTask
 * filters mProviders and swaps the adapter's rows; clearSearch restores the full array.
 */
package com.zentatia.docbookandroid.activities.listactivities;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentatia.docbookandroid.Provider;
import com.zentatia.docbookandroid.R;
import com.zentatia.docbookandroid.activities.DocbookActivity;
import com.zentatia.docbookandroid.listadapters.ProviderListAdapter;
import com.zentatia.docbookandroid.utility.L;

import java.util.ArrayList;

public abstract class ProviderListActivity extends DocbookActivity
{
	public static final String EXTRA_LIST_TYPE = "type";

	protected ProviderListAdapter mAdapter;
	protected EditText mEditTextFilter;
	protected boolean mDataLoaded = false;
	
	protected ListView providerListView;
	protected Provider[] mProviders;
	
	protected View searchDisplayedViews;
	private SearchTask mSearchTask;
	private LoadDataTask mLoadDataTask;
	protected String mSearchQuery;
	private ProgressDialog mProgressDialog;
	
	protected String mTitle;
	
	/**
	 * Runs on a background thread inside LoadDataTask; its result becomes mProviders, the full
	 * array that every search filters.
	 */
	protected abstract Provider[] getProviders();
	/**
	 * Called on the UI thread with the provider at the tapped position of whichever array the
	 * adapter shows, the filtered one while a search is active.
	 */
	protected abstract void onSummaryClicked( Provider p );
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		L.d("Configuration changed.");
	}
	
	
	
	/**
	 * Subclasses must assign mTitle and mAdapter before calling this: a null mTitle leaves the
	 * filter without hint or listener and titles the screen "ERROR", and LoadDataTask writes into
	 * mAdapter.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    L.d("ProviderListActivity onCreate");
	    setContentView(R.layout.providerlist);
	    
	    mEditTextFilter = (EditText)findViewById(R.id.editSearch);
	    
	    if(mTitle == null) {
	    	L.d("Programming error: derrived list activity didn't set mTitle");
	    	mTitle = "ERROR";
	    }
	    else {
		    mEditTextFilter.setHint("Search "+mTitle);
		    // Each edit reruns the search with the whole field text; an emptied field gives an
		    // empty query, which every provider contains, so the full list comes back.
		    mEditTextFilter.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					doSearch(s.toString());
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
	    }
	    setTitle(mTitle);
	    
		providerListView = (ListView)findViewById(R.id.lvProvider);
		providerListView.setFastScrollEnabled(true);
		// Keeps the keyboard hidden when the window opens, so it does not pop up for the filter
		// field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		searchDisplayedViews = findViewById(R.id.layoutSearch);
		// The bar with the current search term is shown only once a search intent is handled.
		searchDisplayedViews.setVisibility(View.GONE);
		
		Button mBtnClearSearch = (Button)findViewById(R.id.btnClearSearch);
		mBtnClearSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				clearSearch();
				searchDisplayedViews.setVisibility(View.GONE);

			}
		});
		
	    loadData();
	}
	
	/**
	 * Cancels any running load and starts a new one, passing whether a non-empty query is active;
	 * with true, the finished load reapplies that query instead of reattaching the adapter.
	 */
	protected void loadData() {
		if(mLoadDataTask != null)
			mLoadDataTask.cancel(true);
		
		mLoadDataTask = new LoadDataTask();
		mLoadDataTask.execute(mSearchQuery != null && mSearchQuery.length()>0);
		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
	  setIntent(intent);
	  handleIntent(intent);
	}
	
	
	/**
	 * Only ACTION_SEARCH intents act: the query is filtered, shown in quotes in the search bar and
	 * handed to startSearch to reopen the search UI prefilled with it. A search that launched the
	 * activity is applied only after the first load, since filtering needs mProviders.
	 */
	private void handleIntent(Intent intent) {
	    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	      String query = intent.getStringExtra(SearchManager.QUERY);
	      L.d("Search query: "+query);
	      doSearch(query);
	      TextView txtTerm = (TextView)findViewById(R.id.txtSearchTerm);
	      txtTerm.setText("\""+query+"\"");
	      searchDisplayedViews.setVisibility(View.VISIBLE);
	      this.startSearch(query, true, null, false);
	    }
	  }
	
	private void doSearch(String query) {
		this.mSearchQuery = query;
		// A cancelled AsyncTask skips onPostExecute, so an older, slower search cannot overwrite
		// newer results.
		if(mSearchTask != null)
			mSearchTask.cancel(true);
		mSearchTask = new SearchTask();
		mSearchTask.execute(query);
	}
	
	private void clearSearch() {
		mSearchQuery = null;
		mAdapter.setProviders( mProviders );
		mAdapter.notifyDataSetChanged();
	}
		
	protected class LoadDataTask extends AsyncTask<Boolean, Void, Boolean> {
		boolean mDoSearch;
		@Override
		protected void onPreExecute() {
			// The blocking dialog appears only for the first load; once mDataLoaded is set,
			// reloads run without it.
			if(!mDataLoaded && mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(ProviderListActivity.this);
				mProgressDialog.setMessage("Loading...");
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
			}
		}

		
		@Override
		protected Boolean doInBackground(Boolean... doSearch ) {
			mDoSearch = doSearch[0];
			
			try {
				// On OutOfMemoryError mProviders keeps its previous value, possibly null, which
				// the indexing below handles.
				mProviders = getProviders();
			} catch (OutOfMemoryError e) {
				L.d("Out of memory! eek!");
			}
			
			// index of the first provider for each letter A-Z
			mAdapter.mSelectionIndicies = new int[26];
			char currentLetter = 'A'-1;
			if( mProviders != null ) {
				// Example for rows "Adams", "Allen", "Davis": row 0 sets A to 0, row 1 changes
				// nothing, row 2 sets B, C and D to 2, and the loop after this one sets E to Z to
				// 3. Sort fields starting below 'A', such as digits, move no letter.
				for( int i = 0; i < mProviders.length; i++ ) {
					String sortBy = mProviders[i].getSortByField();
					// A null sort field ends indexing at once, with success, and leaves the
					// letters not yet reached at 0.
					if( sortBy == null )
						return true;
					sortBy = sortBy.toUpperCase();
					// A jump such as A to D points B, C and D all at this row.
					while( sortBy.length() > 0 && sortBy.charAt(0) > currentLetter && currentLetter < 'Z' ) {
						currentLetter++;
						L.d(String.format("Index for %c is %d", currentLetter, i ));
						mAdapter.mSelectionIndicies[currentLetter-'A'] = i;
					}
				}
				// Letters after the last row's letter point past the end of the list.
				while( currentLetter < 'Z' ) {
					currentLetter++;
					mAdapter.mSelectionIndicies[currentLetter-'A'] = mProviders.length;
				}
			} else {
				L.d("no providers while indexing?");
			}
			
			return true;
		}


		@Override
		protected void onPostExecute(Boolean success) {
			if(!success) {
				L.d("Programming error, couldn't load data.");
			} else {
				if(! mDoSearch) {
				// Adapter and click listener are attached only on a non-search load. During a
				// search they are set by the earlier load. The data is swapped here, on the UI
				// thread, so a layout never meets a count the list was not told of.
				mAdapter.setProviders( mProviders );
				providerListView.setAdapter(mAdapter);
				
			    // The listener reads the adapter's current array, so position i indexes the
			    // filtered results while a search is shown.
			    providerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> a, View v, int i, long id) {
						ProviderListAdapter adap = ((ProviderListAdapter)providerListView.getAdapter());
						Provider p = adap.getProviderAt(i);
						onSummaryClicked(p);
					}	
				});
				
				// Handle the search results
				ProviderListActivity.this.handleIntent(ProviderListActivity.this.getIntent());
				
				mAdapter.notifyDataSetChanged();
				} else {
					L.d("Deferring Adapter Update");
					// Filters the freshly loaded mProviders with the saved query; SearchTask then
					// replaces the adapter's rows.
					doSearch(mSearchQuery);
				}
				if(mProgressDialog != null) {
					if(mProgressDialog.isShowing())
						mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				mDataLoaded = true;
			}
		}
	}

	private class SearchTask extends AsyncTask<String, Void,Provider[]> {
		protected ImageView mIvLoading;
		protected Animation mRotation;
		
		@Override
		protected void onPreExecute() {
			
			// Every search restarts the spinner, and only the onPostExecute of a task that was not
			// cancelled hides it.
			mIvLoading = (ImageView)findViewById(R.id.ivLoading);
			mIvLoading.setVisibility(View.VISIBLE);
			mRotation = AnimationUtils.loadAnimation(ProviderListActivity.this, R.anim.clockwise_rotation);
			mRotation.setDuration(600L);
			mRotation.setRepeatCount(Animation.INFINITE);
			mRotation.setRepeatMode(Animation.RESTART);
			mIvLoading.startAnimation(mRotation);
		}

		@Override
		protected Provider[] doInBackground(String... queries) {
			// Matching is a case-insensitive substring test: query "card" becomes "CARD" and keeps
			// any provider whose searchable text contains it.
			String query = queries[0].toUpperCase();
			ArrayList< Provider > found = new ArrayList< Provider >();
			
			if( mProviders == null ) {
				L.d("No providers to search?");
				// An empty result, so that onPostExecute still hides the spinner.
				return new Provider[0];
			}
			for( Provider p : mProviders ) {
				if( p.getSearchableText().toUpperCase().contains( query ) )
					found.add( p );
			}
			
			Provider[] ret = new Provider[ found.size() ];
			found.toArray( ret );
			return ret;
		}
		@Override
		protected void onPostExecute(final Provider[] result) {
			if(result == null) {
				
			}
			else {
				L.d("Showing search result");
				// Replaces only the displayed rows; mProviders stays the full set, which
				// clearSearch puts back.
				mAdapter.setProviders( result );
				mAdapter.notifyDataSetChanged();
				mIvLoading.clearAnimation();
				mIvLoading.setVisibility(View.INVISIBLE);
				
			}
		}
	}
	
}
