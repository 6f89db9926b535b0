/*
 * Handles a tap on the bot card by casting the fragment's host activity to MainActivity and asking
 * it for an app list.
 */
package com.ellelix.android;

import android.view.View;

/**
 * Opens category 6; the number must match showAppList.
 */
class BotCardListener implements View.OnClickListener {

    final AuditFragment fragment;

    BotCardListener(AuditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ((MainActivity)fragment.getActivity()).showAppList(6);
    }
}
