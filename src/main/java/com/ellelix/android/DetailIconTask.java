/*
 * Icon request for the detail screen: when run, sets the fragment's iconView only if an icon was
 * loaded.
 */
package com.ellelix.android;

class DetailIconTask extends AppIconHolder {
	final AppDetailFragment2 detail;
	
	DetailIconTask (AppDetailFragment2 detail) {
		this.detail = detail;
	}
	
	@Override
	public void run() {
		if (icon != null)
			detail.iconView.setImageDrawable(icon);
	}
}
