/*
 * Turns a tap on a list row into a filtered detail screen. It takes the tapped PackageSummary from
 * the fragment's current adapter and passes that package name, with the fragment's riskLevel, to
 * MainActivity.showAppDetailsFiltered.
 */
package com.ellelix.android;

import android.view.View;
import android.widget.AdapterView;

import com.ellelix.android.packages.PackageSummary;

class AppListItemClickListener implements AdapterView.OnItemClickListener {
	final AppListFragment fragment;
	
	AppListItemClickListener (AppListFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onItemClick(AdapterView<?> a, View itemView, int position, long rowId) {
		PackageSummary p = (PackageSummary) fragment.adapter.getItem(position);
		MainActivity main = (MainActivity) fragment.getActivity();
		main.showAppDetailsFiltered(p.packageName, fragment.riskLevel);
	}
}
