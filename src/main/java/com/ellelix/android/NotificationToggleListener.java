/*
 * Flips notifications on each tap: reads the current state from the application object and passes
 * the opposite value to the fragment's setter.
 */
package com.ellelix.android;

import android.view.View;

class NotificationToggleListener implements View.OnClickListener {

    final AuditFragment fragment;

    NotificationToggleListener(AuditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if ( ! fragment.elleLixApplication.areNotificationsEnabled() ) {
            fragment.setNotificationsEnabled(true);
        } else {
            fragment.setNotificationsEnabled(false);
        }
    }
}
