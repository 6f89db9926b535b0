/*
 * Forwards a click on a result row's button to the adapter's ResultsFragment, passing the
 * PackageSummary that row was bound to.
 */
package com.ellelix.android;

import android.view.View;

import com.ellelix.android.packages.PackageSummary;

class ResultClickListener implements View.OnClickListener {
	final ResultAdapter adapter;
	final PackageSummary app;
	
	ResultClickListener (ResultAdapter adapter, PackageSummary app) {
		this.adapter = adapter;
		this.app = app;
	}

	@Override
	public void onClick(View v) {
		this.adapter.listener.openDetails(this.app);
	}
}
