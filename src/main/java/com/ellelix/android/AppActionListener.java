/*
 * On click, passes the bound app's package name to openAppSettings on the detail fragment's app
 * field.
 */
package com.ellelix.android;

import android.view.View;

import com.ellelix.android.packages.PackageSummary;

class AppActionListener implements View.OnClickListener {
    final AppDetailFragment fragment;
    final PackageSummary app;
    AppActionListener(AppDetailFragment fragment, PackageSummary app){
        super();
        this.fragment = fragment;
        this.app = app;
    }

    @Override
    public void onClick(View v) {

        fragment.app.openAppSettings(app.packageName);

    }
}
