/*
 * Starts the view intent the fragment built, on each tap of the help button; the same intent
 * object is reused every time.
 */
package com.ellelix.android;

import android.content.Intent;
import android.view.View;

class HelpListener implements View.OnClickListener {

    final AuditFragment fragment;
    final Intent helpIntent;

    HelpListener(AuditFragment fragment, Intent helpIntent) {
        this.fragment = fragment;
        this.helpIntent = helpIntent;
    }

    @Override
    public void onClick(View v) {
        fragment.startActivity(helpIntent);
    }
}
