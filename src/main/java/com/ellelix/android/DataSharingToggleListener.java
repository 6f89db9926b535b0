/*
 * Flips data sharing on each tap: reads the current state from the application object and passes
 * the opposite value to the fragment's setter.
 */
package com.ellelix.android;

import android.view.View;

class DataSharingToggleListener implements View.OnClickListener {

    final AuditFragment fragment;

    DataSharingToggleListener(AuditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if ( ! fragment.elleLixApplication.isDataSharingEnabled() ) {
            fragment.setDataSharingEnabled(true);
        } else {
            fragment.setDataSharingEnabled(false);
        }
    }
}
