package com.ellelix.android;

import android.view.View;

import com.ellelix.android.packages.PackageSummary;

/**
 * Sets trust to 2 for the bound app, the value stored in app_local.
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
        app.trust = 2;
        fragment.saveTrust(app);
    }
}
