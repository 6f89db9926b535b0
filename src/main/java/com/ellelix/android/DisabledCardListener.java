/*
 * Handles a tap on the disabled card by asking the host activity, cast to MainActivity, for app
 * list 11.
 */
package com.ellelix.android;

import android.view.View;

class DisabledCardListener implements View.OnClickListener {

    final AuditFragment fragment;

    DisabledCardListener(AuditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ((MainActivity)fragment.getActivity()).showAppList(11);
    }
}
