/*
 * On click, sets the bound app's trust to 0 and hands it to the detail fragment's saveTrust.
 */
package com.ellelix.android;

import android.view.View;

import com.ellelix.android.packages.PackageSummary;

class TrustNoneListener implements View.OnClickListener {
    final AppDetailFragment fragment;
    final PackageSummary app;
    TrustNoneListener(AppDetailFragment fragment, PackageSummary app){
        super();
        this.fragment = fragment;
        this.app = app;
    }

    @Override
    public void onClick(View v) {
        app.trust = 0;
        fragment.saveTrust(app);
    }
}
