package com.ellelix.android;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that leaves the splash screen on the first touch.
 */
class SplashTouchListener implements View.OnTouchListener {
    final SplashFragment splashFragment;

    SplashTouchListener(final SplashFragment aSplashFragment) {
        this.splashFragment = aSplashFragment;
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        // Application has been used, so remove the touch listener.
        view.setOnTouchListener(null);
        ((MainActivity) this.splashFragment.getActivity()).ensureAuditFragment();
        // Pass the touch event to the underlying controls and views.
        return false;
    }
}
