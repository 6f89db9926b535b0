/*
 * Icon request for a result row: when run, sets the icon it holds on that row's ImageView.
 */
package com.ellelix.android;

import android.widget.ImageView;

class ResultIconTask extends AppIconHolder {
	final ResultAdapter adapter;
	final ImageView iconView;
	
	ResultIconTask (ResultAdapter adapter, ImageView iconView) {
		this.adapter = adapter;
		this.iconView = iconView;
	}
	
	@Override
	public void run () {
		iconView.setImageDrawable(icon);
	}
}
