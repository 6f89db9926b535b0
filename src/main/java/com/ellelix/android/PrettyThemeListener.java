/*
 * Applies the PRETTY theme through the settings fragment's applyTheme whenever the bound view is
 * clicked.
 */
package com.ellelix.android;

import android.view.View;

class PrettyThemeListener implements View.OnClickListener {
    final SettingsFragment fragment;

    PrettyThemeListener(SettingsFragment f) {
        this.fragment = f;
    }

    @Override
    public void onClick(View view) {
    	fragment.applyTheme(Theme.PRETTY);
    }
}
