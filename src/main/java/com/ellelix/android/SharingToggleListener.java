/*
 * Flips the data sharing setting on each click: it reads the application's current state and calls
 * updateSharingButton with the opposite value, which updates the button and stores dataSharing.
 */
package com.ellelix.android;

import android.view.View;

/**
 * Click listener that toggles the data sharing setting.
 */
class SharingToggleListener implements View.OnClickListener {
    final SettingsFragment fragment;

    SharingToggleListener(SettingsFragment f) {
        this.fragment = f;
    }

    @Override
    public void onClick(View view) {
        if (!this.fragment.application.isDataSharingEnabled()) {
            this.fragment.updateSharingButton(true);
        } else {
            this.fragment.updateSharingButton(false);
        }
    }
}
