/*
 * Opens the detail screen for the app it was built with: a click passes that app's package name to
 * MainActivity.showAppDetail.
 */
package com.ellelix.android;

import android.view.View;

import com.ellelix.android.packages.PackageSummary;

class ActionClickListener implements View.OnClickListener {
	final AppDetailFragment2 detail;
	final PackageSummary app;
	
	ActionClickListener (AppDetailFragment2 detail, PackageSummary app) {
		this.detail = detail;
		this.app = app;
	}
	
	@Override
	public void onClick(View v) {
		MainActivity main = ((MainActivity)detail.getActivity());
		main.showAppDetail(app.packageName);
	}
}
