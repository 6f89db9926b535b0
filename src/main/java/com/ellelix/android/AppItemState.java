/*
 * Per-row flags that AppListAdapter rebuilds in notifyDataSetChanged and reads in getView to show
 * group markers.
 */
package com.ellelix.android;

import com.ellelix.android.packages.PackageSummary;

class AppItemState {
	final AppListAdapter adapter;
	AppItemState (AppListAdapter adapter) {
		this.adapter = adapter;
	}
	PackageSummary app;
	boolean firstOfList;
	boolean firstInGroup;
}
