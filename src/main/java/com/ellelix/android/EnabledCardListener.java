/*
 * Handles a tap on the enabled card by asking the host activity, cast to MainActivity, for app
 * list 10.
 */
package com.ellelix.android;

import android.view.View;

class EnabledCardListener implements View.OnClickListener {

    final AuditFragment fragment;

    EnabledCardListener(AuditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ((MainActivity)fragment.getActivity()).showAppList(10);
    }
}
