/*
 * Applies the ELLELIX theme through the settings fragment's applyTheme whenever the bound view is
 * clicked.
 */
package com.ellelix.android;

import android.view.View;

class EllelixThemeListener implements View.OnClickListener {
    final SettingsFragment fragment;

    EllelixThemeListener(SettingsFragment f) {
        this.fragment = f;
    }

    @Override
    public void onClick(View view) {
    	fragment.applyTheme(Theme.ELLELIX);
    }
}
