package com.ellelix.android;

import android.view.View;

import com.ellelix.android.packages.PackageSummary;

/**
 * Sets trust to 2 for the bound app; sortOrder doubles as the stored trust value.
 */
class TrustUnknownListener implements View.OnClickListener {
    final AppDetailFragment fragment;
    final PackageSummary app;
    TrustUnknownListener(AppDetailFragment fragment, PackageSummary app){
        super();
        this.fragment = fragment;
        this.app = app;
    }

    @Override
    public void onClick(View v) {
        app.sortOrder = 2;
        fragment.saveTrust(app);
    }
}
