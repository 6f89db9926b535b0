/*
 * Handles a tap on the network card by casting the fragment's host activity to MainActivity and
 * asking it for an app list.
 */
package com.ellelix.android;

import android.view.View;

/**
 * Opens category 2; the number must match showAppList.
 */
class NetworkCardListener implements View.OnClickListener {

    final AuditFragment fragment;

    NetworkCardListener(AuditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ((MainActivity)fragment.getActivity()).showAppList(2);
    }
}
