/*
 * Opens the intent given at construction through the settings fragment on every click;
 * SettingsFragment passes a view intent for its website uri.
 */
package com.ellelix.android;

import android.content.Intent;
import android.view.View;

//opens the web site from the settings fragment
class HelpClickListener implements View.OnClickListener {
    final SettingsFragment fragment;
    final Intent intent;

    HelpClickListener(SettingsFragment f, Intent i) {
        this.fragment = f;
        this.intent = i;
    }

    @Override
    public void onClick(View view) {
    	fragment.startActivity(this.intent);
    }
}
