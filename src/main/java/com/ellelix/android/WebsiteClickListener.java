package com.ellelix.android;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the web site from the splash screen, at the address the settings screen links to.
 */
class WebsiteClickListener implements View.OnClickListener {
    final SplashFragment splashFragment;

    WebsiteClickListener(final SplashFragment aSplashFragment) {
        this.splashFragment = aSplashFragment;
    }

    @Override
    public void onClick(final View view) {
        // Fragment.startActivity throws if the fragment is not attached, so this only works while
        // the splash is showing.
        this.splashFragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example")));
    }
}
