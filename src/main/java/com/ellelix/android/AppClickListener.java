/*
 * Click handler that asks the application held by the fragment to uninstall the package named by
 * the summary captured at construction.
 */
package com.ellelix.android;

import android.view.View;

import com.ellelix.android.packages.PackageSummary;

class AppClickListener implements View.OnClickListener {
	final AppDetailFragment fragment;
	final PackageSummary appInfo;
	
	AppClickListener(AppDetailFragment fragment, PackageSummary appInfo) {
		this.fragment = fragment;
		this.appInfo = appInfo;
	}
	
	public void onClick(View v) {
		fragment.app.uninstallPackage(appInfo.packageName);		
	}
}
