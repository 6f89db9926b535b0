/*
 * Handles a tap on the files card by casting the fragment's host activity to MainActivity and
 * asking it for an app list.
 */
package com.ellelix.android;

import android.view.View;

/**
 * Opens category 3; the number must match showAppList.
 */
class FileCardListener implements View.OnClickListener {

    final AuditFragment fragment;

    FileCardListener(AuditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ((MainActivity)fragment.getActivity()).showAppList(3);
    }
}
