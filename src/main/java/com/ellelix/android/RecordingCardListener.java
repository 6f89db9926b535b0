package com.ellelix.android;

import android.view.View;

/**
 * Opens category 4; the number must match what showCategory expects.
 */
class RecordingCardListener implements View.OnClickListener {

    final AuditFragment fragment;

    RecordingCardListener(AuditFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ((MainActivity)fragment.b()).showCategory(4);
    }
}
