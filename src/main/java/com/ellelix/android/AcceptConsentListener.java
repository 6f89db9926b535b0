package com.ellelix.android;

import android.content.DialogInterface;

/** Implementation for the {@link DialogInterface.OnClickListener} to handle clicking of the positive dialog button. */
class AcceptConsentListener implements DialogInterface.OnClickListener {
    /** The splash fragment showing the dialog. */
    final SplashFragment splashFragment;

    /**
     * Constructs a new instance for the given fragment.
     * 
     * @param fragment
     *            the splash fragment.
     */
    AcceptConsentListener(SplashFragment fragment) {
        this.splashFragment = fragment;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Store the consent and continue.
        this.splashFragment.saveDataSharingChoice(true);
    }
}
