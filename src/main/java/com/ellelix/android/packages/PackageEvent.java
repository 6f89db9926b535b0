/*
 * Converts a package broadcast action and package name into an event carrying a numeric type code
 * and a display label resolved through the application's package manager.
 */
package com.ellelix.android.packages;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.ellelix.android.ElleLixApplication;

public class PackageEvent {
	public final int type;
	public final String packageName;
	public final String label;

	public PackageEvent(ElleLixApplication app, String intentType, String packageName) {
		// Removal actions give 0x30003, install or added give 0x30001, replaced gives 0x30004, and
		// any other action gives 0x30002.
		type = 
			(intentType.equals(Intent.ACTION_PACKAGE_FULLY_REMOVED) || intentType.equals(Intent.ACTION_PACKAGE_REMOVED)) ? 0x30003 :
			(intentType.equals(Intent.ACTION_PACKAGE_INSTALL) || intentType.equals(Intent.ACTION_PACKAGE_ADDED)) ? 0x30001 :
			(intentType.equals(Intent.ACTION_PACKAGE_REPLACED)) ? 0x30004 :
			0x30002;

		this.packageName = packageName;

		PackageManager pkgMgr = app.getPackageManager();
		String packageLabel;
		
		try {
			packageLabel = pkgMgr.getApplicationInfo(this.packageName, 0).loadLabel(pkgMgr).toString();
		} catch (Exception e) {
			packageLabel = this.packageName;
		}
		this.label = packageLabel;
	}
}
