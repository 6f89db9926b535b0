/*
 * Icon request for one list row: when run, puts the loaded icon into that row's ImageView and
 * leaves the current image when no icon was loaded.
 */
package com.ellelix.android;

import android.widget.ImageView;

class AppListIconTask extends AppIconHolder {
	final AppListAdapter adapter;
	final ImageView iconView;
	
	AppListIconTask (AppListAdapter adapter, ImageView iconView) {
		this.adapter = adapter;
		this.iconView = iconView;
	}
	
	@Override
	public void run () {
		if (icon != null)
			iconView.setImageDrawable(icon);
	}
}
