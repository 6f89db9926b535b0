package com.ellelix.android;

import android.os.Handler;
import android.os.Message;

/**
 * Handler instance to check if the parent activity has started, otherwise
 * sends itself a delayed message to check again later.
 */
class SplashDelayHandler extends Handler {
    final SplashFragment splashFragment;

    SplashDelayHandler(final SplashFragment aSplashFragment) {
        super();
        this.splashFragment = aSplashFragment;
    }

    @Override
    public void handleMessage(final Message message) {
        // Check if the fragment is attached to its activity.
        if (this.splashFragment.getActivity() != null) {
            // Allow notifications unless a preference is stored already.
            this.splashFragment.saveNotificationsPreference(true);
            // Activity is running, so prompt for data sharing consent.
            this.splashFragment.showSharingPrompt();
        } else {
            // Checks again every second until the fragment is attached.
            sendEmptyMessageDelayed(0, 1000L);
        }
    }
}
