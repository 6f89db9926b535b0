/*
 * Handles a tap on the GPS card by casting the fragment's host activity to MainActivity and asking
 * it for an app list.
 */
package com.ellelix.android;

import android.view.View;

/**
 * Opens category 1; the number must match showAppList.
 */
class GpsCardListener implements View.OnClickListener {

    final AuditFragment fragment;

    GpsCardListener(AuditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ((MainActivity)fragment.getActivity()).showAppList(1);
    }
}
