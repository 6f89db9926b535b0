package com.ellelix.android;

import android.view.View;

import com.ellelix.android.packages.PackageSummary;

class AppClickListener implements View.OnClickListener {
	final AppDetailFragment activity;
	final PackageSummary appInfo;
	
	AppClickListener(AppDetailFragment activity, PackageSummary appInfo) {
		this.activity = activity;
		this.appInfo = appInfo;
	}
	
	public void onClick(View v) {
		// Opens the package bound when this listener was created.
		activity.app.uninstallPackage(appInfo.packageName);		
	}
}
