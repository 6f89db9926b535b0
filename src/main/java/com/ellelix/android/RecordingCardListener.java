package com.ellelix.android;

import android.view.View;

/**
 * Opens category 4; the number must match what showAppList expects.
 */
class RecordingCardListener implements View.OnClickListener {

    final AuditFragment fragment;

    RecordingCardListener(AuditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ((MainActivity)fragment.getActivity()).showAppList(4);
    }
}
