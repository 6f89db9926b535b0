/*
 * Handles a tap on the system card by casting the fragment's host activity to MainActivity and
 * asking it for an app list.
 */
package com.ellelix.android;

import android.view.View;

/**
 * Opens category 5; the number must match showAppList.
 */
class SystemCardListener implements View.OnClickListener {

    final AuditFragment fragment;

    SystemCardListener(AuditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ((MainActivity)fragment.getActivity()).showAppList(5);
    }
}
