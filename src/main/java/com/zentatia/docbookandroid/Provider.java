/*
 * Common contract for browsable records: id, sort key, search text, table name and bundle form,
 * sorted ascending unless overridden.
 */
package com.zentatia.docbookandroid;

import android.os.Bundle;

public abstract class Provider {

	public abstract int getDbId();
	public abstract String getSortByField();
	public abstract String getSearchableText();
	public abstract String getTableName();
	
	public abstract Bundle toBundle();
	
	//Default to false
	public boolean shouldSortDescending() { return false; }
	
}
