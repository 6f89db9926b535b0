/*
 * Each click switches the detail screen's permission list between the filtered view and the
 * mode-10 view. It rebuilds the adapter, flips detail.fullReport and changes the button's text and
 * left drawable to match. The fragment's fullReport flag alone decides which way the next click
 * goes.
 */
package com.ellelix.android;

import android.view.View;

import com.ellelix.privacyapp.R;
import com.ellelix.android.packages.PackageSummary;

class FullReportClickListener implements View.OnClickListener {
	final AppDetailFragment2 detail;
	final PackageSummary app;
	final String hideFormat;
	final String categoryName;
	
	FullReportClickListener (AppDetailFragment2 detail, PackageSummary p, String hideFormat, String categoryName) {
		this.detail = detail;
		this.app = p;
		this.hideFormat = hideFormat;
		this.categoryName = categoryName;
	}

	@Override
	public void onClick(View v) {
		if (detail.fullReport) {
			detail.riskAdapter = new PermissionAdapter(detail.getActivity(), app, 10);
			detail.riskList.setAdapter(detail.riskAdapter);
			detail.fullReport = false;
			// hideFormat is filled with categoryName and upper-cased. For modes outside 1..6 the
			// name is an empty string.
			String msg = String.format(hideFormat, categoryName).toUpperCase();
			detail.fullReportButton.setText(msg);
			detail.fullReportButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cross_red_button, 0, 0, 0);
		}
		else {
			// Returns to the filtered list using the fragment's current filterMode, not a stored
			// copy.
			detail.riskAdapter = new PermissionAdapter(detail.getActivity(), app, detail.filterMode);
			detail.riskList.setAdapter(detail.riskAdapter);
			detail.fullReport = true;
			detail.fullReportButton.setText(R.string.fullReport);
			detail.fullReportButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_green_button, 0, 0, 0);
		}
	}
}
