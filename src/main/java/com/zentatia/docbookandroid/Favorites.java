/*
 * Keeps a provider's favourite status in two places: each add or remove first changes the local
 * favorites table through PersistedDataModel, then tells the server through a FavoritesRestClient
 * built from the application's stored login. A Pharmacy goes to the pharmacy calls, and every
 * other Provider goes to the physician calls. isFavorite reads only the local table.
 */
package com.zentatia.docbookandroid;

import android.content.Context;

import com.zentatia.docbookandroid.data.PersistedDataModel;
import com.zentatia.docbookandroid.rest.FavoritesRestClient;

/**
 * The user's favourite physicians and pharmacies: kept in the local favorites table and sent to
 * the server.
 */
public class Favorites {

	private static Favorites mInstance;

	public static synchronized Favorites getInstance() {
		if (mInstance == null) {
			mInstance = new Favorites();
		}
		return mInstance;
	}

	public boolean isFavorite(Context c, Provider p) {
		return PersistedDataModel.getInstance(c).isFavorite(p);
	}

	public void addFavorite(Context c, Provider p) {
		// The local row is written before the server call is made.
		PersistedDataModel.getInstance(c).addFavorite(p.getTableName(), p.getDbId());
		FavoritesRestClient client = restClient(c);
		if (p instanceof Pharmacy) {
			client.addFavoritePharmacy(p.getDbId());
		} else {
			client.addFavoritePhysician(p.getDbId());
		}
	}

	public void removeFavorite(Context c, Provider p) {
		PersistedDataModel.getInstance(c).removeFavorite(p);
		FavoritesRestClient client = restClient(c);
		if (p instanceof Pharmacy) {
			client.removeFavoritePharmacy(p.getDbId());
		} else {
			client.removeFavoritePhysician(p.getDbId());
		}
	}

	/**
	 * A new client is built for each call; the cast requires the context's application to be
	 * DocbookApplication.
	 */
	private FavoritesRestClient restClient(Context c) {
		DocbookApplication app = (DocbookApplication) c.getApplicationContext();
		return new FavoritesRestClient(app, app.getUserProfile(), false);
	}
}
